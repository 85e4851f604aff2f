/*
 * Holds a required url string, with optional width and height that default to null.
 */
package cn.prilavik.chat.data.api

data class CreateStickerReq(
    val url: String,
    val width: Int? = null,
    val height: Int? = null
)
