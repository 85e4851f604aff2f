package cn.prilavik.chat.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ConversationDetail

private fun getDetail(state: MutableState<ConversationDetail?>): ConversationDetail? {
    return state.value
}

private fun getLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun getDialogOpenA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenA(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenB(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenC(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenC(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenD(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenD(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenE(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenE(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenF(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpenF(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenG(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpenG(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogInput(state: MutableState<String>): String {
    return state.value
}

private fun getPinned(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPinned(state: MutableState<Boolean>, pinned: Boolean) {
    state.value = pinned
}

private fun getMuted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMuted(state: MutableState<Boolean>, muted: Boolean) {
    state.value = muted
}

private fun getBlocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBlocked(state: MutableState<Boolean>, blocked: Boolean) {
    state.value = blocked
}

private fun getTitle(state: MutableState<String>): String {
    return state.value
}

private fun getSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

// Loads the conversation detail, then the other member's blocked flag and remark;
// failures of those two lookups are ignored, any other error is shown to the user.
internal suspend fun loadDirectInfo(
    container: AppContainer,
    conversationId: Long,
    detailState: MutableState<ConversationDetail?>,
    pinnedState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    blockedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    try {
        val detail = container.chat.fetchConversationDetail(conversationId)
        setDetail(detailState, detail)
        setPinned(pinnedState, detail.conversation.pinned)
        setMuted(mutedState, detail.conversation.muted)
        val currentUserId = container.session.user?.id ?: 0L
        // Picks the first member who is not the signed-in user. If every member is that user, it
        // falls back to the first member. With no session user the id is 0, so any member with a
        // nonzero id matches.
        val otherUser = detail.members.firstOrNull { it.id != currentUserId } ?: detail.members.firstOrNull()

        val otherUserId = otherUser?.id
        // With no members, the blocked flag and title keep their previous values.
        if (otherUserId != null) {
            // If the blocked-users lookup fails, it counts as an empty list, so the user is shown
            // as not blocked.
            setBlocked(blockedState, runCatching { container.social.blockedUsers() }.getOrDefault(emptyList()).any { it.id == otherUserId })

            // If the friends lookup fails, or the user is not a friend, there is no remark.
            val remark = runCatching { container.social.friends() }
                .getOrNull()
                ?.firstOrNull { it.user.id == otherUserId }
                ?.remark
            // Title priority is the friend remark, then the conversation title, then an empty
            // string. The conversation title is used only when it is not blank and differs from
            // the other user's display name.
            setTitle(
                titleState,
                remark
                    ?: detail.conversation.title.takeIf { it.isNotBlank() && it != otherUser.displayName }
                    ?: ""
            )
        }
        // The error is cleared only after every step succeeds.
        setError(errorState, null)
    } catch (error: Exception) {
        setError(errorState, error.message ?: "加载失败，请稍后重试")
    } finally {
        // Loading ends on both success and failure.
        setLoading(loadingState, false)
    }
}
