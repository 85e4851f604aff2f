package cn.prilavik.chat.ui.screens.me

/**
 * This class is private to this file. It holds one question and its answer.
 */
private data class FaqEntry(val question: String, val answer: String)
