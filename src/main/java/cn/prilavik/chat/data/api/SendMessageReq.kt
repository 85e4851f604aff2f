/*
 * Outgoing message: type and clientId are required, and the other fields default to null.
 */
package cn.prilavik.chat.data.api

data class SendMessageReq(
    val type: String,
    val content: String? = null,
    val mediaUrl: String? = null,
    val duration: Int? = null,
    val clientId: String,
    val replyToMessageId: Long? = null
)
