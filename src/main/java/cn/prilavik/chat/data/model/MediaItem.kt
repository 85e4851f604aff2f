/*
 * Describes one media entry by its URL and title, flagging whether it is video.
 */
package cn.prilavik.chat.data.model

data class MediaItem(
    val url: String = "",
    val isVideo: Boolean = false,
    val title: String = ""
)
