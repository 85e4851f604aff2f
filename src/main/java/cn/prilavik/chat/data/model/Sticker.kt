/*
 * Sticker record with id, url, width, height, byte size and creation time, all zero or empty by
 * default.
 */
package cn.prilavik.chat.data.model

data class Sticker(
    val id: Long = 0,
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val sizeBytes: Long = 0,
    val createdAt: Long = 0
)
