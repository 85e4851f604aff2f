/*
 * Reloads one group member's data while raising a caller-owned loading flag around the request.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

suspend fun reloadGroupMemberWithLoading(
    loadingState: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    detailState: MutableState<GroupDetail?>,
    userId: Long,
    memberHiddenState: MutableState<Boolean>,
    savedNicknameState: MutableState<String>,
    nicknameDirtyState: MutableState<Boolean>,
    nicknameInputState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    // The flag is raised before the load starts, so the screen can react while loadGroupMember
    // suspends.
    loadingState.value = true
    loadGroupMember(
        container = container,
        groupId = groupId,
        snack = snack,
        detailState = detailState,
        userId = userId,
        memberHiddenState = memberHiddenState,
        savedNicknameState = savedNicknameState,
        nicknameDirtyState = nicknameDirtyState,
        nicknameInputState = nicknameInputState,
        errorState = errorState,
        showLoading = true,
    )
    // This line runs only after loadGroupMember returns normally. With no finally block, the flag
    // stays true if the load throws or is cancelled.
    loadingState.value = false
}
