package cn.prilavik.chat.data.state

/** 对话页 UI 状态。 */
data class ChatUiState(
    val loading: Boolean = true,
    val error: String? = null,
    /** 是否还有更多消息可加载。 */
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
)
