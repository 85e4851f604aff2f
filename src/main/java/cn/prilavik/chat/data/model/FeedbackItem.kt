/*
 * Holds a feedback record with text, image strings, status and reply, all defaulting to empty or
 * zero.
 */
package cn.prilavik.chat.data.model

data class FeedbackItem(
    val id: Long = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val status: String = "",
    val reply: String = "",
    val createdAt: Long = 0
)
