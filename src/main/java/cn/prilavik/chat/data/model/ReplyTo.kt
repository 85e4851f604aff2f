/*
 * Summary of the quoted message in a reply; type defaults to "text" and the other fields default
 * to zero or empty.
 */
package cn.prilavik.chat.data.model

data class ReplyTo(
    val messageId: Long = 0,
    val senderId: Long = 0,
    val senderName: String = "",
    val type: String = "text",
    val preview: String = ""
)
