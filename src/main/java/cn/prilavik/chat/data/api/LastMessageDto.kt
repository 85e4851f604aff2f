/*
 * A message with its sender's name, VIP level and flags; numbers default to zero, strings to null.
 */
package cn.prilavik.chat.data.api

data class LastMessageDto(
    val type: String? = null,
    val content: String? = null,
    val senderId: Long = 0,
    val createdAt: Long = 0L,
    val senderName: String? = null,
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val recalled: Boolean = false,
)
