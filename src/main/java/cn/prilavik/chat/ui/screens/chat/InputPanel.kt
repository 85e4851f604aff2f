/*
 * Which input panel is open: none, the emoji panel or the plus panel.
 */
package cn.prilavik.chat.ui.screens.chat

internal enum class InputPanel { NONE, EMOJI, PLUS }
