package cn.prilavik.chat.data.model

/** 点赞操作的返回体 */
data class LikeResult(
    val liked: Boolean,
    val likeCount: Int
)
