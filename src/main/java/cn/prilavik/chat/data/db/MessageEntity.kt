/*
 * Describes one chat message as a Room row in table messages, carrying sender and reply details as
 * flat fields alongside content and send status.
 */
package cn.prilavik.chat.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by the String localKey in column id, so several unsent rows sharing serverMsgId 0
 * can coexist; queries must use the column names id, serverMsgId, sendStatus and isRecalled, not
 * the property names.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey @ColumnInfo(name = "id") val localKey: String,
    @ColumnInfo(name = "serverMsgId") val serverId: Long,
    val conversationId: Long,
    val senderId: Long,
    val senderName: String,
    val senderAvatar: String,
    val type: String,
    val content: String,
    val mediaUrl: String,
    val duration: Int,
    val clientId: String,
    val createdAt: Long,
    @ColumnInfo(name = "sendStatus") val status: String,
    val localPath: String,
    @ColumnInfo(name = "isRecalled") val recalled: Boolean = false,
    // 发送者快照
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val senderOrangeId: String = "",
    val senderOnline: Boolean = false,
    val senderGroupNickname: String = "",
    val senderGroupRole: String = "",
    // 回复关联
    val replyToMessageId: Long = 0,
    val replyToSenderName: String = "",
    val replyToPreview: String = "",
    // 同 serverMsgId（未发出的 0）之间的排序依据：本地创建时间
    val localId: Long = 0
)
