/*
 * Wraps an optional sticker list; an absent list stays null, not empty.
 */
package cn.prilavik.chat.data.api

data class StickerListData(val stickers: List<StickerDto>? = null)
