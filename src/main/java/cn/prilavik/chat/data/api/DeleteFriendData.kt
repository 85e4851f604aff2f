/*
 * Holds one conversation id, which falls back to zero when not given.
 */
package cn.prilavik.chat.data.api

data class DeleteFriendData(
    val conversationId: Long = 0
)
