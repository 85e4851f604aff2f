package cn.prilavik.chat.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 会话缓存行。Column names follow ChatDao's SQL (the v1 names); fields follow DbMappers.
 * Rows are scoped to one local account by ownerId.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: Long,
    val ownerId: Long = 0L,
    val type: String,
    val title: String,
    val avatar: String,
    val peerId: Long?,
    val groupId: Long?,
    val memberCount: Int,
    val lastType: String,
    @ColumnInfo(name = "lastMessagePreview") val lastContent: String,
    @ColumnInfo(name = "lastMessageSenderId") val lastSenderId: Long,
    @ColumnInfo(name = "lastMessageSenderName") val lastSenderName: String,
    @ColumnInfo(name = "lastMessageSenderVipLevel") val lastSenderVipLevel: Int,
    @ColumnInfo(name = "lastMessageSenderPretty") val lastSenderPretty: Boolean,
    val lastAt: Long,
    val unreadCount: Int,
    @ColumnInfo(name = "isPinned") val pinned: Boolean,
    @ColumnInfo(name = "isMuted") val muted: Boolean,
    val updatedAt: Long,
    val peerVipLevel: Int = 0,
    val peerVipExpireAt: Long = 0L,
    val peerPretty: Boolean = false,
    // 第 3 版
    val groupVipLevel: Int = 0,
    val groupVipExpireAt: Long = 0L,
    val groupPretty: Boolean = false,
    val groupPrettyId: String = "",
    // 第 5 / 6 版
    val groupNo: String = "",
    val peerOrangeId: String = "",
    val peerOnline: Boolean = false,
    // 第 7 版
    val myRole: String = "",
    val groupOwnerId: Long = 0L,
    val allMuted: Boolean = false,
)
