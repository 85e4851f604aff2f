/*
 * Holds one optional sticker, which is null when none is supplied.
 */
package cn.prilavik.chat.data.api

data class StickerWrapper(val sticker: StickerDto? = null)
