/*
 * Holds one meeting comment: the author's profile fields, the comment text and its creation time.
 */
package cn.prilavik.chat.data.model

data class MeetingComment(
    val id: String = "",
    val userId: Long = 0L,
    val nickname: String = "",
    val avatar: String = "",
    val text: String = "",
    val createdAt: Long = 0L,
    val vipLevel: Int = 0,
    val pretty: Boolean = false
) {
    /**
     * Falls back to a fixed default label when the nickname is empty or whitespace only.
     */
    val displayName: String
        get() = nickname.ifBlank { "橘子用户" }
}
