package cn.prilavik.chat.ui.screens.me

/**
 * It holds one question and its answer.
 */
internal data class FaqEntry(val question: String, val answer: String)
