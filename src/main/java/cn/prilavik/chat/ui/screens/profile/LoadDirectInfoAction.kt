package cn.prilavik.chat.ui.screens.profile

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ConversationDetail

/** Reload the conversation detail. */
internal suspend fun loadDirectInfoAction(
    loading: MutableState<Boolean>,
    container: AppContainer,
    conversationId: Long,
    detail: MutableState<ConversationDetail?>,
    pinned: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    remark: MutableState<String>,
    error: MutableState<String?>,
) {
    // The flag is set before the load starts, and the same loading state goes to
    // loadDirectInfo as its last argument.
    loading.value = true
    loadDirectInfo(container, conversationId, detail, pinned, muted, blocked, remark, error, loading)
}
