/*
 * Offers feedback entries under three nullable keys; nothing here picks one.
 */
package cn.prilavik.chat.data.api

data class FeedbackListData(
    val feedbacks: List<FeedbackDto>? = null,
    val items: List<FeedbackDto>? = null,
    val list: List<FeedbackDto>? = null
)
