/*
 * Carries one page of notices; hasMore defaults to false and notices to null.
 */
package cn.prilavik.chat.data.api

data class NoticesData(
    val notices: List<NoticeDto>? = null,
    val hasMore: Boolean = false,
)
