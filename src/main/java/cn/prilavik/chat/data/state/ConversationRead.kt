/*
 * Marks conversation id read up to the value chat.maxServerId returns for it.
 */
package cn.prilavik.chat.data.state

internal suspend fun AppState.markConversationRead(id: Long) {
    val maxId = container.chat.maxServerId(id)
    container.chat.markRead(id, maxId)
}
