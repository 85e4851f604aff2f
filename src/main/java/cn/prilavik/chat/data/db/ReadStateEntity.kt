package cn.prilavik.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Equality compares every field, so a changed peerLastId makes instances unequal.
 */
@Entity(tableName = "read_states")
data class ReadStateEntity(
    @PrimaryKey val conversationId: Long,
    val peerLastId: Long,
    val ownerId: Long = 0L,
    val isHidden: Boolean = false,
    val lastSortAt: Long = 0L
)
