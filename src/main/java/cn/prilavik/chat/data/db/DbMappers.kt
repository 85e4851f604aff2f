/*
 * Converts chat conversations and messages between the app's model classes and the flat database
 * entity classes, in both directions. Nested optional objects, a conversation's last message and a
 * message's reply target, are flattened into plain columns with empty, zero or false defaults on
 * write. On read they are rebuilt only when their key column is positive. Blank types fall back to
 * fixed defaults, so the models never carry an empty type after a round trip.
 */
package cn.prilavik.chat.data.db

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.LastMessage
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.SendStatus

/* ---------- Conversation ↔ ConversationEntity ---------- */

/**
 * 模型 → 实体。
 * - type 为空时回退为 "direct"
 * - ownerId 默认 0
 */
fun Conversation.toEntity(ownerId: Long = 0L): ConversationEntity {
    // When lastMessage is null, each last* column gets an empty string, 0 or false, so the entity
    // holds no nulls for them. ownerId comes only from the caller's argument, not from the model.
    return ConversationEntity(
        id = id,
        ownerId = ownerId,
        type = type.ifBlank { "direct" },
        title = title,
        avatar = avatar,
        peerId = peerId,
        groupId = groupId,
        memberCount = memberCount,
        lastType = lastMessage?.type.orEmpty(),
        lastContent = lastMessage?.content.orEmpty(),
        lastSenderId = lastMessage?.senderId ?: 0L,
        lastSenderName = lastMessage?.senderName.orEmpty(),
        lastSenderVipLevel = lastMessage?.senderVipLevel ?: 0,
        lastSenderPretty = lastMessage?.senderPretty ?: false,
        lastAt = lastMessage?.createdAt ?: 0L,
        unreadCount = unreadCount,
        pinned = pinned,
        muted = muted,
        updatedAt = updatedAt,
        peerVipLevel = peerVipLevel,
        peerVipExpireAt = peerVipExpireAt,
        peerPretty = peerPretty,
        groupVipLevel = groupVipLevel,
        groupVipExpireAt = groupVipExpireAt,
        groupPretty = groupPretty,
        groupPrettyId = groupPrettyId,
        groupNo = groupNo,
        peerOrangeId = peerOrangeId,
        peerOnline = peerOnline,
        myRole = myRole,
        groupOwnerId = groupOwnerId,
        allMuted = allMuted,
    )
}

/**
 * 实体 → 模型。
 * 仅当 lastAt > 0 时才还原 [LastMessage]，否则 lastMessage 为空。
 */
fun ConversationEntity.toModel(): Conversation {
    // lastAt doubles as the presence flag. A null lastMessage is written with lastAt 0 and reads
    // back as null. A real last message whose createdAt was 0 also reads back as null.
    val last = if (lastAt > 0L) {
        // A blank lastType, such as the empty string written for a missing last message, becomes
        // "text".
        LastMessage(
            type = lastType.ifBlank { "text" },
            content = lastContent,
            senderId = lastSenderId,
            createdAt = lastAt,
            senderName = lastSenderName,
            senderVipLevel = lastSenderVipLevel,
            senderPretty = lastSenderPretty,
        )
    } else null

    // ownerId is not carried into the model. A later toEntity call must be given it again, or it
    // falls back to 0.
    return Conversation(
        id = id,
        type = type.ifBlank { "direct" },
        title = title,
        avatar = avatar,
        peerId = peerId,
        groupId = groupId,
        memberCount = memberCount,
        lastMessage = last,
        unreadCount = unreadCount,
        pinned = pinned,
        muted = muted,
        updatedAt = updatedAt,
        peerVipLevel = peerVipLevel,
        peerVipExpireAt = peerVipExpireAt,
        peerPretty = peerPretty,
        groupVipLevel = groupVipLevel,
        groupVipExpireAt = groupVipExpireAt,
        groupPretty = groupPretty,
        groupPrettyId = groupPrettyId,
        groupNo = groupNo,
        peerOrangeId = peerOrangeId,
        peerOnline = peerOnline,
        myRole = myRole,
        groupOwnerId = groupOwnerId,
        allMuted = allMuted,
    )
}

/* ---------- Message ↔ MessageEntity ---------- */

/**
 * 消息模型 → 实体。
 * localKey 的生成规则：
 *   - localKey 非空 → 直接用
 *   - clientId 非空 → "c:" + clientId
 *   - 否则 → "s:" + id（服务端分配）
 */
fun Message.toEntity(): MessageEntity {
    // clientId takes precedence over the server id. A message with no localKey, clientId "abc" and
    // server id 42 still keys as "c:abc". With no localKey or clientId, id 42 gives "s:42" and id
    // 0 gives "s:0".
    val key = when {
        // 已有 localKey：直接沿用
        localKey.isNotBlank() -> localKey
        // 乐观消息：用 clientId
        clientId.isNotBlank() -> "c:$clientId"
        // 其余场景回退到服务端 id
        else -> "s:$id"
    }
    // status is stored by enum name. replyTo is flattened to 0 and empty strings when absent.
    // localId is filled from createdAt, and toModel does not read it back.
    return MessageEntity(
        localKey = key,
        serverId = id,
        conversationId = conversationId,
        senderId = senderId,
        senderName = senderName,
        senderAvatar = senderAvatar,
        type = type,
        content = content,
        mediaUrl = mediaUrl,
        duration = duration,
        clientId = clientId,
        createdAt = createdAt,
        status = status.name,
        localPath = localPath,
        recalled = recalled,
        senderVipLevel = senderVipLevel,
        senderPretty = senderPretty,
        senderOrangeId = senderOrangeId,
        senderOnline = senderOnline,
        senderGroupNickname = senderGroupNickname,
        senderGroupRole = senderGroupRole,
        replyToMessageId = replyTo?.messageId ?: 0L,
        replyToSenderName = replyTo?.senderName.orEmpty(),
        replyToPreview = replyTo?.preview.orEmpty(),
        localId = createdAt,
    )
}

/** 实体 → 消息模型，[MessageEntity.status] 名称解析失败兜底为 [SendStatus.SENT]。 */
fun MessageEntity.toModel(): Message {
    // type falls back to "text" only on this read path. An unknown or empty status name makes
    // valueOf throw, and runCatching turns that into SENT.
    return Message(
        localKey = localKey,
        id = serverId,
        conversationId = conversationId,
        senderId = senderId,
        senderName = senderName,
        senderAvatar = senderAvatar,
        type = type.ifBlank { "text" },
        content = content,
        mediaUrl = mediaUrl,
        duration = duration,
        clientId = clientId,
        createdAt = createdAt,
        status = runCatching { SendStatus.valueOf(status) }.getOrDefault(SendStatus.SENT),
        localPath = localPath,
        recalled = recalled,
        senderVipLevel = senderVipLevel,
        senderPretty = senderPretty,
        senderOrangeId = senderOrangeId,
        senderOnline = senderOnline,
        senderGroupNickname = senderGroupNickname,
        senderGroupRole = senderGroupRole,
        replyTo = if (replyToMessageId > 0L) {
            // A replyToMessageId of 0 or less yields no ReplyTo. That includes the 0 that toEntity
            // writes when replyTo is null.
            ReplyTo(
                messageId = replyToMessageId,
                senderName = replyToSenderName,
                preview = replyToPreview,
            )
        } else null,
    )
}
