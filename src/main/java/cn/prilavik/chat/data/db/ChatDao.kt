/*
 * Declares the Room queries over conversations, messages and read_states. Conversation lists and
 * read-state lists are filtered by ownerId, so rows of different accounts sit side by side in one
 * file. Flow-returning reads re-emit when Room sees their tables change, while the suspend
 * variants return a one-off snapshot. Writes are either whole-row REPLACE inserts or narrow
 * UPDATEs that touch only the named columns.
 */
package cn.prilavik.chat.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
  /**
   * Pinned conversations come first, then each group is sorted newest first by lastAt. For
   * example, a pinned chat from yesterday sorts above an unpinned one from a minute ago.
   */
  @Query("SELECT * FROM conversations WHERE ownerId = :ownerId ORDER BY isPinned DESC, lastAt DESC")
  fun conversations(ownerId: Long): Flow<List<ConversationEntity>>

  @Query("SELECT * FROM conversations WHERE ownerId = :ownerId ORDER BY isPinned DESC, lastAt DESC")
  suspend fun allConversations(ownerId: Long): List<ConversationEntity>

  /**
   * Not filtered by ownerId, so it can return another account's row; conversationFor adds that
   * check.
   */
  @Query("SELECT * FROM conversations WHERE id = :id")
  suspend fun conversation(id: Long): ConversationEntity?

  // 按 owner 取指定会话。
  @Query("SELECT * FROM conversations WHERE ownerId = :ownerId AND id = :id")
  suspend fun conversationFor(id: Long, ownerId: Long): ConversationEntity?

  // 按 type=direct + peerId 找私聊会话，仅取首行。
  @Query("SELECT * FROM conversations WHERE ownerId = :ownerId AND type = 'direct' AND peerId = :peerId LIMIT 1")
  suspend fun directConversationFor(ownerId: Long, peerId: Long): ConversationEntity?

  // 仅取本账号会话的 id 列表。
  @Query("SELECT id FROM conversations WHERE ownerId = :ownerId")
  suspend fun conversationIds(ownerId: Long): List<Long>

  /**
   * Ordered by serverMsgId, with localId breaking ties between rows that share a serverMsgId.
   */
  @Query("SELECT * FROM messages WHERE conversationId = :id ORDER BY serverMsgId ASC, localId ASC")
  fun messages(id: Long): Flow<List<MessageEntity>>

  @Query("SELECT * FROM messages WHERE conversationId = :id ORDER BY serverMsgId ASC, localId ASC")
  suspend fun messagesOnce(id: Long): List<MessageEntity>

  /**
   * Looks up by the string id column, not by serverMsgId or localId.
   */
  @Query("SELECT * FROM messages WHERE id = :key")
  suspend fun message(key: String): MessageEntity?

  // 本账号未隐藏的读状态，按 lastSortAt 倒序。
  @Query(
    """
    SELECT * FROM read_states
    WHERE isHidden = 0 AND ownerId = :ownerId
    ORDER BY lastSortAt DESC
    """
  )
  fun readStates(ownerId: Long): Flow<List<ReadStateEntity>>

  /**
   * Unlike readStates, this returns every row, including hidden ones and those of all owners.
   */
  @Query("SELECT * FROM read_states")
  suspend fun readStatesOnce(): List<ReadStateEntity>

  @Query("DELETE FROM read_states WHERE conversationId = :id")
  suspend fun deleteReadState(id: Long)

  @Query("DELETE FROM read_states")
  suspend fun clearReadStates()

  @Query("DELETE FROM read_states WHERE ownerId = :ownerId")
  suspend fun clearReadStatesFor(ownerId: Long)

  /**
   * REPLACE deletes any row with the same primary key and inserts the new one, so every column
   * takes the entity's value. Fields the caller leaves at defaults overwrite what was stored.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertConversations(items: List<ConversationEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertConversation(item: ConversationEntity)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertMessages(items: List<MessageEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertMessage(item: MessageEntity)

  /**
   * Clears unread counts for every owner; clearUnreadFor limits this to one account.
   */
  @Query("UPDATE conversations SET unreadCount = 0")
  suspend fun clearAllUnread()

  // 按 ownerId 清零未读，不影响其他账号。
  @Query("UPDATE conversations SET unreadCount = 0 WHERE ownerId = :ownerId")
  suspend fun clearUnreadFor(ownerId: Long)

  /**
   * Increments in SQL rather than by read-modify-write, so two bumps on a count of 2 give 4.
   */
  @Query("UPDATE conversations SET unreadCount = unreadCount + 1 WHERE id = :id")
  suspend fun bumpUnread(id: Long)

  @Query("UPDATE conversations SET unreadCount = :count WHERE id = :id")
  suspend fun setUnread(id: Long, count: Int)

  /**
   * isPinned drives the isPinned DESC ordering of the conversation lists, so toggling it moves the
   * row in the observed list.
   */
  @Query("UPDATE conversations SET isPinned = :pinned WHERE id = :id")
  suspend fun setPinned(id: Long, pinned: Boolean)

  @Query("UPDATE conversations SET isMuted = :muted WHERE id = :id")
  suspend fun setMuted(id: Long, muted: Boolean)

  // 刷新会话的最后一条消息预览、发送者与时间戳，不改未读。
  @Query("UPDATE conversations SET lastType = :type, lastMessagePreview = :content, lastMessageSenderId = :senderId, lastMessageSenderName = :senderName, lastMessageSenderVipLevel = :senderVipLevel, lastMessageSenderPretty = :senderPretty, lastAt = :at WHERE id = :id")
  suspend fun updateLast(
    id: Long,
    type: String,
    content: String,
    senderId: Long,
    senderName: String,
    senderVipLevel: Int,
    senderPretty: Boolean,
    at: Long,
  )

  /**
   * Changes the preview only while the last message still belongs to senderId. If someone else has
   * posted since, the WHERE matches nothing and the row stays as it is.
   */
  @Query("UPDATE conversations SET lastMessagePreview = :content WHERE id = :id AND lastMessageSenderId = :senderId")
  suspend fun updateLastContentForSender(id: Long, senderId: Long, content: String)

  // 对端读游标直接覆盖写入 read_states 该行的 peerLastId，不动未读。
  @Query("UPDATE read_states SET peerLastId = :lastId WHERE conversationId = :id AND peerLastId != :lastId")
  suspend fun setPeerRead(id: Long, lastId: Long)

  // 首次收到该会话的对端已读时建行；已有行不动（随后由 advancePeerRead 前进）。
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertReadState(item: ReadStateEntity)

  // 对端读游标只前进不回退。
  @Query("""
    UPDATE read_states
    SET peerLastId = CASE
      WHEN peerLastId IS NULL THEN :lastId
      WHEN :lastId >= -1 AND peerLastId < -1 THEN :lastId
      WHEN peerLastId >= -1 AND :lastId < -1 THEN peerLastId
      WHEN :lastId > peerLastId THEN :lastId
      ELSE peerLastId
    END
    WHERE conversationId = :id
  """)
  /**
   * Values below -1 rank beneath every value from -1 up; otherwise the larger one wins. So stored
   * -5 with new 3 gives 3, stored 10 with new -7 keeps 10, stored 10 with new 12 gives 12, and a
   * NULL cursor takes the new value. If no row exists for the conversation, the UPDATE matches
   * nothing and creates none.
   */
  suspend fun advancePeerRead(id: Long, lastId: Long)

  // 把会话内处于 from 状态的消息批量改为 status。
  @Query("UPDATE messages SET sendStatus = :status WHERE conversationId = :id AND sendStatus = :from")
  suspend fun setAllStatus(id: Long, from: String, status: String)

  @Query("UPDATE messages SET sendStatus = :status WHERE id = :key")
  suspend fun setMessageStatus(key: String, status: String)

  /**
   * Writes status and mediaUrl together and leaves localPath unchanged.
   */
  @Query("UPDATE messages SET sendStatus = :status, mediaUrl = :mediaUrl WHERE id = :key")
  suspend fun updateMessageStatus(key: String, status: String, mediaUrl: String)

  @Query("UPDATE messages SET localPath = :localPath WHERE id = :key")
  suspend fun setMessageLocalPath(key: String, localPath: String)

  /**
   * The IS NULL branch is needed because NULL != value is not true in SQL; without it, a message
   * with no URL yet would never get one. An equal URL is skipped, so no row is written.
   */
  @Query("UPDATE messages SET mediaUrl = :mediaUrl WHERE id = :key AND (mediaUrl IS NULL OR mediaUrl != :mediaUrl)")
  suspend fun setMessageMediaUrl(key: String, mediaUrl: String)

  // 把 sendStatus + localPath + mediaUrl 合进单个 UPDATE 一次写入。
  @Query("UPDATE messages SET sendStatus = :status, localPath = :localPath, mediaUrl = :mediaUrl WHERE id = :key")
  suspend fun updateMessageLocal(key: String, status: String, localPath: String?, mediaUrl: String)

  // 取指定会话里最大的 serverMsgId。
  @Query("SELECT MAX(serverMsgId) FROM messages WHERE conversationId = :id")
  suspend fun maxServerId(id: Long): Long?

  // 取本地最老一条消息的 serverMsgId（忽略 0 及以下）。
  @Query("SELECT MIN(serverMsgId) FROM messages WHERE conversationId = :id AND serverMsgId > 0")
  suspend fun minServerId(id: Long): Long?

  // 按 serverMsgId 把本地消息标记为已撤回。
  @Query("UPDATE messages SET isRecalled = 1 WHERE serverMsgId = :serverId")
  suspend fun markRecalled(serverId: Long)

  /**
   * Removes the messages of every account and conversation; deleteMessages limits this to one
   * conversation.
   */
  @Query("DELETE FROM messages")
  suspend fun clearMessages()

  @Query("DELETE FROM conversations")
  suspend fun clearConversations()

  // 按 owner 清空会话，保留其他 owner 的缓存。
  @Query("DELETE FROM conversations WHERE ownerId = :ownerId")
  suspend fun clearConversationsFor(ownerId: Long)

  @Query("DELETE FROM messages WHERE id = :key")
  suspend fun deleteMessage(key: String)

  @Query("DELETE FROM messages WHERE conversationId = :id")
  suspend fun deleteMessages(id: Long)

  @Query("DELETE FROM conversations WHERE id = :id")
  suspend fun deleteConversation(id: Long)

  // 清掉会话内仍处于 SENDING 状态的消息（状态按 SendStatus 的枚举名存储）。
  @Query("DELETE FROM messages WHERE conversationId = :id AND sendStatus = 'SENDING'")
  suspend fun dropStaleSending(id: Long)
}
