package cn.prilavik.chat.data.db

/**
 * Equality compares both fields, so a changed peerLastId makes instances unequal.
 */
data class ReadStateEntity(
    val conversationId: Long,
    val peerLastId: Long
)
