/*
 * Wraps meScreenRefresh with a refreshing flag: the flag is set true before the suspending call
 * and back to false once it returns.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig

internal suspend fun meScreenRefreshEffect(
    refreshingDelegate: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    configDelegate: MutableState<PublicConfig?>,
) {
    // Set first so observers see the refresh as started.
    refreshingDelegate.value = true
    meScreenRefresh(
        container = container,
        snack = snack,
        configDelegate = configDelegate,
    )
    refreshingDelegate.value = false
}
