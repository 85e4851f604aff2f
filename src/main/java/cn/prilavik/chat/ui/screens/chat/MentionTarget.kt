/*
 * Holds a name and a user id; as a data class, equality compares both fields.
 */
package cn.prilavik.chat.ui.screens.chat

internal data class MentionTarget(val name: String, val userId: Long)
