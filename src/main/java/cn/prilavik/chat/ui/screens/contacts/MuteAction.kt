/*
 * Wraps muting a group member as an (Int) -> Unit, so a duration picker that only knows a number
 * of minutes can trigger it. The constructor fixes the permission flag, scope, ids, snackbar host
 * and state holders. Each invocation hands them, with the chosen minutes, to mute, which does the
 * work and updates the shared state.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppState

class MuteAction(
    private val canMute: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mutingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val userId: Long,
    private val snack: SnackbarHostState,
    private val appState: AppState,
    private val detailState: MutableState<GroupDetail?>,
    private val memberHiddenState: MutableState<Boolean>,
    private val savedNicknameState: MutableState<String>,
    private val nicknameDirtyState: MutableState<Boolean>,
    private val nicknameInputState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (Int) -> Unit {
    /**
     * minutes is forwarded unchanged with no range check here, so zero or negative values reach
     * mute as given.
     */
    override fun invoke(minutes: Int) {
        mute(
            canMute = canMute,
            scope = scope,
            mutingState = mutingState,
            container = container,
            groupId = groupId,
            userId = userId,
            snack = snack,
            appState = appState,
            detailState = detailState,
            memberHiddenState = memberHiddenState,
            savedNicknameState = savedNicknameState,
            nicknameDirtyState = nicknameDirtyState,
            nicknameInputState = nicknameInputState,
            errorState = errorState,
            minutes = minutes,
        )
    }
}
