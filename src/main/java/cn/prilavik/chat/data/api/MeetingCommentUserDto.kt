/*
 * Describes the profile of a meeting commenter; the id and VIP level default to zero and the text
 * fields to null.
 */
package cn.prilavik.chat.data.api

data class MeetingCommentUserDto(
    val id: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val vipLevel: Int = 0,
    val prettyId: Boolean = false,
    val orangeId: String? = null,
)
