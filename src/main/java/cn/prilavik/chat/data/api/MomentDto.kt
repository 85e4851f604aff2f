/*
 * Holds one moment's author, text, images, likes and comments; every field defaults to null, zero
 * or false.
 */
package cn.prilavik.chat.data.api

data class MomentDto(
    val id: Long = 0L,
    val user: UserDto? = null,
    val text: String? = null,
    val images: List<String>? = null,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val comments: List<CommentDto>? = null,
    val createdAt: Long = 0L
)
