/*
 * Bundles a coroutine scope, container, navigator, snackbar host and number-choice state so a
 * plain String callback can hand a tapped number to openNumber.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

internal class OpenNumberAction(
  private val scope: CoroutineScope,
  private val container: AppContainer,
  private val nav: Navigator,
  private val snack: SnackbarHostState,
  private val numberChoice: MutableState<NumberChoice?>,
) : (String) -> Unit {
  /**
   * Each call forwards the same captured objects, and only the tapped value varies.
   */
  override fun invoke(value: String) {
    openNumber(scope, container, nav, snack, numberChoice, value)
  }
}
