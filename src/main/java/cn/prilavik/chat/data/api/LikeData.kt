/*
 * Like state and like count, defaulting to false and zero.
 */
package cn.prilavik.chat.data.api

data class LikeData(
    val liked: Boolean = false,
    val likeCount: Int = 0,
)
