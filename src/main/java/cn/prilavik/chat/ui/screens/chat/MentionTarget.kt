package cn.prilavik.chat.ui.screens.chat

/**
 * As a data class, equality compares both name and userId.
 */
private data class MentionTarget(val name: String, val userId: Long)
