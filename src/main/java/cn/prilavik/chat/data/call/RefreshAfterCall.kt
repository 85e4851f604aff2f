/*
 * Runs two fetches in order on the container's chat component, invoked as an extension on a
 * CoroutineScope.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.model.Call
import kotlinx.coroutines.CoroutineScope

/** 通话结束后刷新会话列表和该通话所在会话的消息。 */
internal class RefreshAfterCall(
    private val call: Call,
    private val center: CallCenter,
) {
    suspend operator fun CoroutineScope.invoke() {
        // 先刷新会话列表，再拉取该会话的消息；失败都被忽略。
        runCatching { center.container.chat.fetchConversations() }
        // A conversationId of 0 or below skips the message fetch, leaving only the list refresh.
        if (call.conversationId <= 0) return
        runCatching {
            center.container.chat.fetchMessages(
                conversationId = call.conversationId,
                beforeId = null,
            )
        }
    }
}
