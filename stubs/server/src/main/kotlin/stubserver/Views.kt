// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// Views: the JSON shapes the client reads (keys are the client's DTO property names), built as maps
// for one viewer. Null values are left out of the JSON, so the client's DTO defaults apply.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

fun obj(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> = linkedMapOf(*pairs)

fun Store.userView(u: User, viewer: User?, groupId: Long? = null): Map<String, Any?> {
    val self = viewer?.id == u.id
    val m = obj(
        "id" to u.id, "account" to u.account, "orangeId" to u.orangeId,
        "nickname" to if (u.deleted) "已注销用户" else u.nickname,
        "avatar" to u.avatar, "signature" to u.signature, "gender" to u.gender, "region" to u.region,
        "createdAt" to u.createdAt,
        "isFriend" to (viewer != null && !self && areFriends(viewer.id, u.id)),
        "requestPending" to (viewer != null && !self && pendingRequest(viewer.id, u.id) != null),
        "vipLevel" to effectiveVip(u), "vipExpireAt" to u.vipExpireAt, "prettyId" to u.pretty,
        "online" to (u.showOnlineStatus && isOnline(u.id)), "momentCover" to u.momentCover,
        "friendAddMode" to u.friendAddMode, "friendQuestion" to u.friendQuestion.ifBlank { null },
        "friendRequestsBlocked" to u.blockFriendRequests,
        "status" to when { u.deleted -> "deleted"; u.banned -> "banned"; else -> "active" },
    )
    if (self) {
        m["coins"] = u.coins; m["email"] = u.email; m["emailVerified"] = u.emailVerified
        m["hasPaymentPassword"] = u.paymentPassword != null
        if (u.banned) { m["banReason"] = u.banReason; m["bannedAt"] = u.bannedAt }
    }
    if (groupId != null) groups[groupId]?.members?.get(u.id)?.let { m["groupNickname"] = it.nickname.ifBlank { null } }
    return m
}

fun Store.senderView(u: User, g: Group?): Map<String, Any?> = obj(
    "id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar,
    "groupNickname" to g?.members?.get(u.id)?.nickname?.ifBlank { null },
    "orangeId" to u.orangeId, "vipLevel" to effectiveVip(u), "prettyId" to u.pretty,
)

fun Store.canRecall(m: Message, viewerId: Long): Boolean {
    if (m.recalled || m.type == "system") return false
    if (m.senderId == viewerId) return now() - m.createdAt <= RECALL_WINDOW_MS
    val c = conversations[m.convId] ?: return false
    val g = if (c.type == "group") groups[c.groupId] else null
    val myRole = g?.members?.get(viewerId)?.role ?: return false
    val theirRole = g.members[m.senderId]?.role ?: "member"
    return myRole == "owner" && theirRole != "owner" || myRole == "admin" && theirRole == "member"
}

const val RECALL_WINDOW_MS = 2 * 60 * 1000L

fun Store.messageView(m: Message, viewerId: Long): Map<String, Any?> {
    val c = conversations[m.convId]
    val g = if (c?.type == "group") groups[c.groupId] else null
    val s = users[m.senderId]
    val gm = g?.members?.get(m.senderId)
    return obj(
        "id" to m.id, "conversationId" to m.convId, "senderId" to m.senderId,
        "sender" to s?.let { senderView(it, g) },
        "type" to m.type, "content" to if (m.recalled) "" else m.content,
        "mediaUrl" to if (m.recalled) null else m.mediaUrl.ifBlank { null },
        "duration" to m.duration, "clientId" to m.clientId, "createdAt" to m.createdAt,
        "recalled" to m.recalled, "recalledBy" to m.recalledBy,
        "senderVipLevel" to (s?.let { effectiveVip(it) } ?: 0), "senderPretty" to (s?.pretty ?: false),
        "senderOrangeId" to s?.orangeId, "senderOnline" to (s != null && s.showOnlineStatus && isOnline(s.id)),
        "senderGroupNickname" to gm?.nickname?.ifBlank { null }, "senderGroupRole" to gm?.role,
        "replyTo" to m.replyTo, "canRecall" to canRecall(m, viewerId),
    )
}

fun Store.previewOf(m: Message): String = when {
    m.recalled -> "消息已撤回"
    m.type == "image" -> "[图片]"
    m.type == "video" -> "[视频]"
    m.type == "voice" -> "[语音]"
    m.content.startsWith(Store.CARD_PREFIX) -> "[卡片]"
    else -> m.content.take(60)
}

fun Store.meetingView(mt: Meeting?): Map<String, Any?>? {
    if (mt == null) return null
    val secs = (((if (mt.endedAt > 0) mt.endedAt else now()) - mt.startedAt) / 1000).toInt()
    return obj(
        "id" to mt.id, "kind" to mt.kind, "title" to mt.title, "starterId" to mt.starterId,
        "starterName" to users[mt.starterId]?.nickname, "startedAt" to mt.startedAt, "room" to mt.room,
        "durationSeconds" to secs, "durationText" to "%02d:%02d".format(secs / 60, secs % 60),
    )
}

fun Store.convView(c: Conversation, viewer: User): Map<String, Any?> {
    val st = c.members[viewer.id] ?: ConvState()
    val visible = visibleMessages(c, viewer.id)
    val last = visible.lastOrNull()
    val unread = visible.filter { it.id > st.lastRead && it.senderId != viewer.id }
    val m = obj("id" to c.id, "type" to c.type, "pinned" to st.pinned, "muted" to st.muted,
        "unreadCount" to unread.size, "updatedAt" to (last?.createdAt ?: c.createdAt))
    if (last != null) {
        val s = users[last.senderId]
        m["lastMessage"] = obj("type" to last.type, "content" to if (last.recalled) "" else last.content,
            "senderId" to last.senderId, "createdAt" to last.createdAt, "senderName" to s?.nickname,
            "senderVipLevel" to (s?.let { effectiveVip(it) } ?: 0), "senderPretty" to (s?.pretty ?: false),
            "recalled" to last.recalled)
    }
    if (c.type == "group") {
        val g = groups[c.groupId]
        if (g != null) {
            val names = listOfNotNull(viewer.nickname, g.members[viewer.id]?.nickname?.ifBlank { null }).map { "@$it" } + "@所有人"
            val mentioned = unread.count { msg -> msg.type == "text" && names.any { msg.content.contains(it) } }
            val owner = users[g.ownerId]
            m.putAll(obj("title" to g.name, "avatar" to g.avatar, "groupId" to g.id, "memberCount" to g.members.size,
                "mentionedCount" to mentioned, "atMe" to (mentioned > 0),
                "groupVipLevel" to (owner?.let { effectiveVip(it) } ?: 0), "groupVipExpireAt" to (owner?.vipExpireAt ?: 0),
                "groupHasPretty" to g.prettyNo.isNotBlank(), "groupPrettyId" to g.prettyNo.ifBlank { null },
                "groupNo" to g.groupNo, "myRole" to g.members[viewer.id]?.role, "groupOwnerId" to g.ownerId,
                "allMuted" to g.allMuted, "activeMeeting" to meetingView(g.meeting), "activeCall" to meetingView(g.call)))
        }
    } else {
        val peer = users[peerOf(c, viewer.id)]
        if (peer != null) {
            val remark = viewer.friends[peer.id]?.remark?.ifBlank { null }
            m.putAll(obj("title" to (remark ?: if (peer.deleted) "已注销用户" else peer.nickname), "avatar" to peer.avatar,
                "peerId" to peer.id, "memberCount" to 2, "peerVipLevel" to effectiveVip(peer),
                "peerVipExpireAt" to peer.vipExpireAt, "peerPretty" to peer.pretty, "peerOrangeId" to peer.orangeId,
                "peerOnline" to (peer.showOnlineStatus && isOnline(peer.id))))
        }
    }
    return m
}

fun Store.upgradeInfo(g: Group): Map<String, Any?> {
    val owner = users[g.ownerId]
    val vip = owner?.let { effectiveVip(it) } ?: 0
    val target = when (g.groupType) { "normal" -> "super"; "super" -> "supreme"; else -> null }
        ?: return obj("canUpgrade" to false, "reason" to "已是最高等级")
    val need = vipNeededFor(target)
    return obj("canUpgrade" to (vip >= need), "targetType" to target, "targetMemberLimit" to memberLimitFor(target),
        "reason" to if (vip >= need) null else "群主需开通 ${vipLevels.firstOrNull { it.level == need }?.name ?: "会员"}")
}

fun Store.groupView(g: Group): Map<String, Any?> {
    val owner = users[g.ownerId]
    val ownerVip = owner?.let { effectiveVip(it) } ?: 0
    val ownerExpired = owner != null && owner.vipLevel > 0 && ownerVip == 0
    val limit = effectiveMemberLimit(g)
    return obj(
        "id" to g.id, "name" to g.name, "avatar" to g.avatar, "ownerId" to g.ownerId, "notice" to g.notice,
        "noticeImages" to g.noticeImages, "noticeUpdatedAt" to g.noticeUpdatedAt, "description" to g.description,
        "groupType" to g.groupType, "memberLimit" to memberLimitFor(g.groupType), "memberCount" to g.members.size,
        "createdAt" to g.createdAt, "vipLevel" to ownerVip, "vipExpireAt" to (owner?.vipExpireAt ?: 0),
        "prettyId" to g.prettyNo.ifBlank { null }, "isPretty" to g.prettyNo.isNotBlank(),
        "groupVipLevel" to ownerVip, "groupVipExpireAt" to (owner?.vipExpireAt ?: 0),
        "groupPretty" to g.prettyNo.isNotBlank(), "groupPrettyId" to g.prettyNo.ifBlank { null },
        "groupNo" to g.groupNo, "searchable" to g.searchable, "allMuted" to g.allMuted, "hideMembers" to g.hideMembers,
        "banned" to g.banned, "banReason" to g.banReason.ifBlank { null }, "bannedAt" to g.bannedAt,
        "ownerVipExpired" to ownerExpired, "ownerVipLevel" to ownerVip, "effectiveMemberLimit" to limit,
        "memberLimitExceeded" to (g.members.size > limit), "ownerRenewRequired" to (ownerExpired && g.groupType != "normal"),
        "joinApproval" to g.joinApproval, "upgradeInfo" to upgradeInfo(g),
        "activeMeeting" to meetingView(g.meeting), "activeCall" to meetingView(g.call),
    )
}

fun Store.memberView(g: Group, gm: GroupMember, viewer: User): Map<String, Any?> = obj(
    "user" to users[gm.userId]?.let { userView(it, viewer, g.id) }, "userId" to gm.userId, "role" to gm.role,
    "isAdmin" to (gm.role == "admin"), "joinedAt" to gm.joinedAt, "mutedUntil" to gm.mutedUntil,
    "groupNickname" to gm.nickname.ifBlank { null },
)

fun Store.memberStats(g: Group): Map<String, Any?> {
    val us = g.members.keys.mapNotNull { users[it] }
    val regions = LinkedHashMap<String, Int>()
    us.filter { it.region.isNotBlank() }.forEach { regions[it.region] = (regions[it.region] ?: 0) + 1 }
    return obj("activeCount" to us.count { isOnline(it.id) }, "male" to us.count { it.gender == 1 },
        "female" to us.count { it.gender == 2 }, "unknown" to us.count { it.gender !in 1..2 }, "regions" to regions)
}

fun Store.groupSearchItem(g: Group, viewer: User): Map<String, Any?> {
    val limit = effectiveMemberLimit(g)
    val owner = users[g.ownerId]
    return obj("id" to g.id, "name" to g.name, "prettyId" to g.prettyNo.ifBlank { null }, "memberCount" to g.members.size,
        "isMember" to g.members.containsKey(viewer.id),
        "requestPending" to joinRequests.values.any { it.groupId == g.id && it.userId == viewer.id && it.status == "pending" },
        "searchable" to g.searchable, "hideMembers" to g.hideMembers, "banned" to g.banned, "banReason" to g.banReason.ifBlank { null },
        "ownerVipExpired" to (owner != null && owner.vipLevel > 0 && effectiveVip(owner) == 0),
        "effectiveMemberLimit" to limit, "memberLimitExceeded" to (g.members.size > limit), "joinApproval" to g.joinApproval)
}

fun Store.requestView(r: FriendRequest, viewer: User): Map<String, Any?> = obj(
    "id" to r.id, "fromUser" to users[r.fromId]?.let { userView(it, viewer) }, "toUser" to users[r.toId]?.let { userView(it, viewer) },
    "message" to r.message, "status" to r.status, "createdAt" to r.createdAt, "handledAt" to r.handledAt,
)

fun Store.noticeView(n: Notice): Map<String, Any?> = obj(
    "id" to n.id, "type" to n.type, "title" to n.title, "body" to n.body, "refId" to n.refId, "read" to n.read,
    "createdAt" to n.createdAt, "action" to n.action.ifBlank { null },
    "actor" to users[n.actorId]?.takeIf { n.actorId > 0 }?.let { senderView(it, null) },
)

fun Store.commentView(c: MomentComment, viewer: User): Map<String, Any?> = obj(
    "id" to c.id, "user" to users[c.userId]?.let { userView(it, viewer) }, "text" to c.text,
    "replyToUser" to users[c.replyToUserId]?.takeIf { c.replyToUserId > 0 }?.let { userView(it, viewer) }, "createdAt" to c.createdAt,
)

fun Store.momentView(mo: Moment, viewer: User): Map<String, Any?> = obj(
    "id" to mo.id, "user" to users[mo.userId]?.let { userView(it, viewer) }, "text" to mo.text, "images" to mo.images,
    "likeCount" to mo.likes.size, "liked" to (viewer.id in mo.likes),
    "comments" to mo.comments.map { commentView(it, viewer) }, "createdAt" to mo.createdAt,
)

fun Store.momentNoticeView(n: MomentNotice, viewer: User): Map<String, Any?> {
    val mo = moments[n.momentId]
    return obj("id" to n.id, "type" to n.type, "momentId" to n.momentId, "commentId" to n.commentId, "read" to n.read,
        "createdAt" to n.createdAt, "actor" to users[n.actorId]?.let { userView(it, viewer) }, "momentText" to mo?.text,
        "momentImage" to mo?.images?.firstOrNull(), "commentText" to n.commentText.ifBlank { null })
}

fun Store.callView(c: Call, viewerId: Long): Map<String, Any?> = obj(
    "id" to c.id, "conversationId" to c.convId, "callerId" to c.callerId, "calleeId" to c.calleeId, "kind" to c.kind,
    "status" to c.status, "createdAt" to c.createdAt, "answeredAt" to c.answeredAt, "endedAt" to c.endedAt,
    "sfu" to if (c.status == "ringing" || c.status == "active") sfu(c.room, viewerId) else null,
)

fun Store.transferView(t: Transfer): Map<String, Any?> {
    val from = users[t.fromId]; val to = users[t.toId]
    return obj("id" to t.id, "amount" to t.amount, "note" to t.note, "status" to t.status, "fromUserId" to t.fromId,
        "toUserId" to t.toId, "toName" to to?.nickname, "senderId" to t.fromId, "senderName" to from?.nickname,
        "senderAvatar" to from?.avatar, "receiverId" to t.toId, "receiverName" to to?.nickname, "receiverAvatar" to to?.avatar,
        "conversationId" to t.convId, "expiresAt" to t.expiresAt, "acceptedAt" to t.acceptedAt, "refundedAt" to t.refundedAt,
        "createdAt" to t.createdAt)
}

fun Store.redPacketView(p: RedPacket): Map<String, Any?> {
    val s = users[p.senderId]
    return obj("id" to p.id, "kind" to p.kind, "amount" to p.amount, "count" to p.count, "remainingCoins" to p.remainingCoins,
        "remainingCount" to p.remainingCount, "greeting" to p.greeting, "status" to p.status, "amountHidden" to false,
        "senderId" to p.senderId, "senderName" to s?.nickname, "senderAvatar" to s?.avatar,
        "senderVipLevel" to (s?.let { effectiveVip(it) } ?: 0), "senderPretty" to (s?.pretty ?: false), "senderOrangeId" to s?.orangeId,
        "targetUserId" to p.targetUserId, "conversationId" to p.convId, "expiresAt" to p.expiresAt, "createdAt" to p.createdAt,
        "claims" to p.claims.map { cl ->
            val u = users[cl.userId]
            obj("userId" to cl.userId, "nickname" to u?.nickname, "avatar" to u?.avatar, "amount" to cl.amount,
                "vipLevel" to (u?.let { effectiveVip(it) } ?: 0), "prettyId" to (u?.pretty ?: false), "orangeId" to u?.orangeId,
                "createdAt" to cl.createdAt)
        })
}

fun Store.prettyView(p: PrettyItem): Map<String, Any?> = obj(
    "id" to p.id, "orangeId" to p.number, "number" to p.number, "priceCoins" to p.priceCoins, "label" to p.label,
    "title" to p.label, "categoryId" to p.categoryId, "categoryName" to prettyCategories.firstOrNull { it.id == p.categoryId }?.name,
    "targetType" to p.targetType, "status" to p.status,
)

fun vipView(v: VipLevel): Map<String, Any?> = obj(
    "level" to v.level, "name" to v.name, "priceCoins" to v.priceCoins, "durationDays" to v.durationDays, "benefits" to v.benefits,
    "description" to v.description, "enabled" to v.enabled, "sortOrder" to v.sortOrder,
)

fun orderView(o: RechargeOrder): Map<String, Any?> = obj(
    "id" to o.id, "channel" to o.channel, "coins" to o.coins, "amountFen" to o.amountFen, "usdtAmount" to o.usdtAmount,
    "status" to o.status, "outTradeNo" to o.outTradeNo, "createdAt" to o.createdAt, "paidAt" to o.paidAt,
)

fun txView(t: WalletTx): Map<String, Any?> = obj("id" to t.id, "amount" to t.amount, "type" to t.type, "title" to t.title, "createdAt" to t.createdAt)

fun contactGroupView(g: ContactGroup): Map<String, Any?> =
    obj("id" to g.id, "name" to g.name, "sortOrder" to g.sortOrder, "createdAt" to g.createdAt, "memberIds" to g.memberIds.toList())

fun stickerView(s: Sticker): Map<String, Any?> =
    obj("id" to s.id, "url" to s.url, "width" to s.width, "height" to s.height, "sizeBytes" to s.sizeBytes, "createdAt" to s.createdAt)
