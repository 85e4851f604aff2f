/*
 * Describes one moment post; every field defaults, so Moment() yields an empty value.
 */
package cn.prilavik.chat.data.model

data class Moment(
    val id: Long = 0,
    val user: User = User(),
    val text: String = "",
    val images: List<String> = emptyList(),
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val comments: List<MomentComment> = emptyList(),
    val createdAt: Long = 0
)
