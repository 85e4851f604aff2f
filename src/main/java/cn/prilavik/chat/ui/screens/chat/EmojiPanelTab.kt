/*
 * Names the two choices an emoji panel tab can take: emoji or stickers.
 */
package cn.prilavik.chat.ui.screens.chat

internal enum class EmojiPanelTab { EMOJI, STICKERS }
