/*
 * Holds feedback text and a list of image strings, both empty by default.
 */
package cn.prilavik.chat.data.api

data class FeedbackReq(
    val content: String = "",
    val images: List<String> = emptyList()
)
