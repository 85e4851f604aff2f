/*
 * Wraps lookupNumber as a (String) -> Unit. Each call passes the tapped number along with the
 * captured scope, container, navigator and the two states that hold the lookup choice and the
 * phone number.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.LookupResult
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

// 按号码查找，交给 lookupNumber 处理
internal class LookupNumberRef(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val nav: Navigator,
    private val lookupChoiceState: MutableState<LookupResult?>,
    private val phoneNumberState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(p: String) = lookupNumber(scope, container, nav, lookupChoiceState, phoneNumberState, p)
}
