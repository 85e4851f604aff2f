package cn.prilavik.chat.data.api

/** 自定义表情 */
data class StickerDto(
    val id: Long = 0,
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val sizeBytes: Long = 0,
    val createdAt: Long = 0,
)
