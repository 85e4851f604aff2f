/*
 * Wraps the direct-join click as a plain () -> Unit so it can be handed to a button; it keeps no
 * state and changes nothing itself.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

/**
 * 申请加群页「直接加入」按钮的点击动作，转发到 joinDirectly。
 */
internal class GroupApplyJoinAction(
    private val scope: CoroutineScope,
    private val joining: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
) : () -> Unit {

    /** 直接加入群聊。 */
    override operator fun invoke() {
        // Each click forwards every captured value unchanged, so the joining flag and snackbar are
        // the same objects the screen already holds.
        joinDirectly(scope, joining, container, groupId, appState, nav, snack)
    }
}
