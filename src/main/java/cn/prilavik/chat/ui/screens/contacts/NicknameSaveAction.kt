/*
 * Wraps saving a member's group nickname as a no-argument () -> Unit for a save control. It holds
 * the edit permission, a nicknameChanged flag, the scope, ids, snackbar host, and the nickname and
 * detail state holders. Each call forwards all of these to saveNickname. The input, saved-value
 * and dirty holders are shared with the screen, so saveNickname sees the current text.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppState

/**
 * canEditNickname and nicknameChanged are plain values copied at construction, so the action must
 * be rebuilt when they change. Otherwise invoke passes the old flags, even though
 * nicknameInputState keeps tracking the latest input.
 */
class NicknameSaveAction(
    private val canEditNickname: Boolean,
    private val nicknameChanged: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val savingNicknameState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val userId: Long,
    private val snack: SnackbarHostState,
    private val nicknameInputState: MutableState<String>,
    private val savedNicknameState: MutableState<String>,
    private val nicknameDirtyState: MutableState<Boolean>,
    private val appState: AppState,
    private val detailState: MutableState<GroupDetail?>,
    private val memberHiddenState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        saveNickname(
            canEditNickname = canEditNickname,
            nicknameChanged = nicknameChanged,
            scope = scope,
            savingNicknameState = savingNicknameState,
            container = container,
            groupId = groupId,
            userId = userId,
            snack = snack,
            nicknameInputState = nicknameInputState,
            savedNicknameState = savedNicknameState,
            nicknameDirtyState = nicknameDirtyState,
            appState = appState,
            detailState = detailState,
            memberHiddenState = memberHiddenState,
            errorState = errorState,
        )
    }
}
