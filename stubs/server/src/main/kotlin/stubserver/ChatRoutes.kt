// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// ChatRoutes: conversations (direct, group, support), messages with paging, read pointers, recall,
// pins, favourites, search, reports, and 1:1 calls (ringing/accept/reject/end) with LiveKit room values.
package stubserver

private val SEND_TYPES = setOf("text", "image", "video", "voice")

/** Checks that [me] may post into [c] now; throws the client's send-failure codes otherwise. */
fun Store.checkCanSend(c: Conversation, me: User) {
    if (c.type == "group") {
        val g = groups[c.groupId]?.takeIf { !it.disbanded } ?: fail("NOT_FOUND", "群聊不存在或已解散")
        val gm = g.members[me.id] ?: fail("FORBIDDEN", "你已不在该群聊中")
        if (g.banned) fail("GROUP_BANNED", "群聊已被封禁")
        if (g.allMuted && gm.role == "member") fail("GROUP_ALL_MUTED", "群主已开启全员禁言")
        if (gm.mutedUntil > now()) fail("MUTED", "你已被禁言，暂时无法发言")
    } else if (!c.support) {
        val peer = users[peerOf(c, me.id)] ?: fail("NOT_FOUND", "会话不存在")
        if (peer.deleted) fail("NOT_FOUND", "对方账号已注销")
        if (peer.id in me.blocked) fail("BLOCKED_USER", "你已将对方拉黑，请先解除拉黑")
        if (me.id in peer.blocked) fail("BLOCKED_BY_USER", "对方已经将你拉黑")
        if (!areFriends(me.id, peer.id)) fail("NOT_FRIENDS", "对方已经将你删除，请重新添加好友验证")
    }
}

fun Store.existingByClientId(c: Conversation, senderId: Long, clientId: String?): Message? =
    clientId?.takeIf { it.isNotBlank() }?.let { id -> c.messages.lastOrNull { it.senderId == senderId && it.clientId == id } }

fun Store.callCard(call: Call): Map<String, Any?> {
    val caller = users[call.callerId]; val callee = users[call.calleeId]
    val secs = if (call.answeredAt > 0 && call.endedAt > 0) ((call.endedAt - call.answeredAt) / 1000).toInt() else 0
    return obj("kind" to "call", "callType" to call.kind, "status" to call.status, "fromUserId" to call.callerId,
        "toUserId" to call.calleeId, "callerName" to caller?.nickname, "calleeName" to callee?.nickname,
        "duration" to if (secs > 0) "%02d:%02d".format(secs / 60, secs % 60) else "", "callId" to call.id)
}

/** Ends a call in [status], tells both sides with [event] and leaves a call card in their chat. */
fun Store.finishCall(call: Call, status: String, event: String, by: Long) {
    call.status = status
    call.endedAt = now()
    listOf(call.callerId, call.calleeId).forEach { uid -> push(uid, event, obj("call" to callView(call, uid))) }
    conversations[call.convId]?.let { c -> cardMessage(c, call.callerId, callCard(call), null) }
}

fun Store.busy(userId: Long, except: Long = 0): Boolean =
    calls.values.any { it.id != except && (it.callerId == userId || it.calleeId == userId) && (it.status == "ringing" || it.status == "active") }

private fun Req.callFor(id: Long): Call {
    val call = store.calls[id] ?: fail("CALL_NOT_FOUND", "通话不存在或已结束")
    if (call.callerId != me.id && call.calleeId != me.id) fail("CALL_NOT_FOUND", "通话不存在或已结束")
    return call
}

fun Routes.chatRoutes() {
    get("conversations") {
        val list = store.conversations.values.filter { c ->
            val st = c.members[me.id]
            st != null && !st.hidden && (c.type == "group" || c.messages.isNotEmpty() || c.support || store.areFriends(me.id, store.peerOf(c, me.id)))
        }.map { store.convView(it, me) }
            .sortedWith(compareByDescending<Map<String, Any?>> { it["pinned"] as Boolean }.thenByDescending { it["updatedAt"] as Long })
        obj("conversations" to list)
    }

    post("conversations/direct") {
        val peer = store.user(long("userId") ?: 0)
        if (peer.id == me.id) fail("INVALID_INPUT", "不能和自己聊天")
        if (!peer.system && !store.areFriends(me.id, peer.id) && store.directConversation(me.id, peer.id, create = false) == null)
            fail("NOT_FRIENDS", "对方不是你的好友")
        val c = store.directConversation(me.id, peer.id)!!
        c.support = c.support || peer.system
        c.members[me.id]?.hidden = false
        obj("conversation" to store.convView(c, me))
    }

    post("conversations/read-all") {
        store.conversations.values.filter { it.members.containsKey(me.id) }.forEach { c -> store.markRead(c, me, Long.MAX_VALUE) }
        null
    }

    post("support/conversation") {
        if (!store.config.customerServiceEnabled) fail("FORBIDDEN", "客服暂未开放")
        val c = store.directConversation(me.id, store.supportUser.id)!!
        c.support = true
        c.members[me.id]?.hidden = false
        if (c.messages.isEmpty()) store.postMessage(c, store.supportUser.id, "text", "您好，这里是${store.config.appName}客服，请问有什么可以帮您？")
        obj("conversation" to store.convView(c, me))
    }

    get("conversations/{id}") {
        val c = store.conversationOf(path("id"), me.id)
        val g = if (c.type == "group") store.groups[c.groupId] else null
        val hidden = g != null && g.hideMembers && g.members[me.id]?.role == "member"
        val memberIds = if (g == null) c.members.keys.toList()
        else if (hidden) g.members.values.filter { it.role != "member" || it.userId == me.id }.map { it.userId }
        else g.members.keys.toList()
        obj("conversation" to store.convView(c, me),
            "members" to memberIds.mapNotNull { store.users[it] }.map { store.userView(it, me, g?.id) },
            "memberDetails" to (g?.let { gr -> memberIds.mapNotNull { gr.members[it] }.map { store.memberView(gr, it, me) } } ?: emptyList<Any>()),
            "membersHidden" to hidden)
    }

    delete("conversations/{id}") {
        val c = store.conversationOf(path("id"), me.id)
        c.members[me.id]?.let { it.hidden = true; it.clearedBefore = c.messages.lastOrNull()?.id ?: 0; it.lastRead = it.clearedBefore; it.pinned = false }
        null
    }

    patch("conversations/{id}") {
        val st = store.conversationOf(path("id"), me.id).members[me.id]!!
        bool("pinned")?.let { st.pinned = it }
        bool("muted")?.let { st.muted = it }
        null
    }

    get("conversations/{id}/messages") {
        val c = store.conversationOf(path("id"), me.id)
        val before = qLong("before")?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val limit = qInt("limit", 30).coerceIn(1, 100)
        val older = store.visibleMessages(c, me.id).filter { it.id < before }
        obj("messages" to older.takeLast(limit).map { store.messageView(it, me.id) }, "hasMore" to (older.size > limit))
    }

    post("conversations/{id}/messages") {
        val c = store.conversationOf(path("id"), me.id)
        val clientId = str("clientId")?.trim()
        store.existingByClientId(c, me.id, clientId)?.let { return@post obj("message" to store.messageView(it, me.id)) }
        store.checkCanSend(c, me)
        val type = str("type")?.trim()?.lowercase()?.ifEmpty { null } ?: "text"
        if (type !in SEND_TYPES) fail("INVALID_INPUT", "不支持的消息类型")
        val content = str("content").orEmpty()
        val mediaUrl = str("mediaUrl")?.trim().orEmpty()
        if (type == "text" && content.isBlank()) fail("INVALID_INPUT", "消息内容不能为空")
        if (type != "text" && mediaUrl.isEmpty() && content.isBlank()) fail("INVALID_INPUT", "缺少媒体地址")
        if (content.length > 5000) fail("INVALID_INPUT", "消息过长")
        val replyTo = long("replyToMessageId")?.takeIf { it > 0 }?.let { rid ->
            val r = store.messages[rid]?.takeIf { it.convId == c.id } ?: fail("NOT_FOUND", "引用的消息不存在")
            obj("messageId" to r.id, "senderId" to r.senderId, "senderName" to store.users[r.senderId]?.nickname,
                "type" to r.type, "preview" to store.previewOf(r))
        }
        val m = store.postMessage(c, me.id, type, content, mediaUrl, (int("duration") ?: 0).coerceAtLeast(0), clientId, replyTo)
        obj("message" to store.messageView(m, me.id))
    }

    post("conversations/{id}/read") {
        val c = store.conversationOf(path("id"), me.id)
        store.markRead(c, me, long("lastMessageId") ?: Long.MAX_VALUE)
        null
    }

    get("conversations/{id}/pins") {
        val c = store.conversationOf(path("id"), me.id)
        val visible = store.visibleMessages(c, me.id).toSet()
        obj("messages" to c.pins.mapNotNull { store.messages[it] }.filter { !it.recalled && it in visible }
            .map { store.messageView(it, me.id) })
    }

    get("messages/search") {
        val q = qStr("q")?.trim().orEmpty()
        val limit = qInt("limit", 30).coerceIn(1, 100)
        val before = qLong("before") ?: Long.MAX_VALUE
        val only = qLong("conversationId")
        if (q.isEmpty()) return@get obj("results" to emptyList<Any>(), "hasMore" to false)
        val hits = store.conversations.values.filter { it.members.containsKey(me.id) && (only == null || it.id == only) }
            .flatMap { c -> store.visibleMessages(c, me.id).map { c to it } }
            .filter { (_, m) -> m.id < before && !m.recalled && m.type == "text" && !m.content.startsWith(Store.CARD_PREFIX) && m.content.contains(q, true) }
            .sortedByDescending { it.second.id }
        obj("results" to hits.take(limit).map { (c, m) -> obj("message" to store.messageView(m, me.id), "conversation" to store.convView(c, me)) },
            "hasMore" to (hits.size > limit))
    }

    post("messages/{id}/pin") {
        val (c, m) = store.messageFor(path("id"), me)
        if (c.type == "group" && store.groups[c.groupId]?.members?.get(me.id)?.role == "member") fail("FORBIDDEN", "仅群主和管理员可以置顶消息")
        if (m.recalled) fail("INVALID_INPUT", "消息已撤回")
        if (m.id !in c.pins) c.pins += m.id
        c.members.keys.forEach { store.push(it, "message.pinned", obj("conversationId" to c.id, "messageId" to m.id)) }
        null
    }

    delete("messages/{id}/pin") {
        val (c, m) = store.messageFor(path("id"), me)
        if (c.type == "group" && store.groups[c.groupId]?.members?.get(me.id)?.role == "member") fail("FORBIDDEN", "仅群主和管理员可以取消置顶")
        c.pins.remove(m.id)
        c.members.keys.forEach { store.push(it, "message.unpinned", obj("conversationId" to c.id, "messageId" to m.id)) }
        null
    }

    post("messages/{id}/favorite") {
        val (_, m) = store.messageFor(path("id"), me)
        if (m.recalled) fail("INVALID_INPUT", "消息已撤回")
        if (store.favorites.none { it.userId == me.id && it.messageId == m.id })
            store.favorites += Favorite(store.nextId("favorite"), me.id, m.id, store.now())
        null
    }

    delete("favorites/{messageId}") {
        val id = path("messageId")
        if (!store.favorites.removeIf { it.userId == me.id && it.messageId == id }) fail("NOT_FOUND", "收藏不存在")
        null
    }

    get("favorites") {
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 30).coerceIn(1, 100)
        val page = store.favorites.filter { it.userId == me.id && it.id < before && store.messages.containsKey(it.messageId) }.sortedByDescending { it.id }
        obj("favorites" to page.take(limit).map { f ->
            val m = store.messages[f.messageId]!!
            val c = store.conversations[m.convId]
            val cv = c?.takeIf { it.members.containsKey(me.id) }?.let { store.convView(it, me) }
            obj("id" to f.id, "message" to store.messageView(m, me.id), "conversationTitle" to cv?.get("title"),
                "conversationType" to c?.type, "createdAt" to f.createdAt)
        }, "hasMore" to (page.size > limit))
    }

    post("messages/{id}/report") {
        val (_, m) = store.messageFor(path("id"), me)
        if (m.senderId == me.id) fail("CANNOT_REPORT_SELF", "不能举报自己")
        store.addReport(me, "message", m.id, str("reason"), str("detail"))
        null
    }

    post("messages/{id}/recall") {
        val (c, m) = store.messageFor(path("id"), me)
        if (m.recalled) return@post obj("message" to store.messageView(m, me.id))
        if (m.senderId == me.id) {
            if (store.now() - m.createdAt > RECALL_WINDOW_MS) fail("TOO_LATE", "超过 2 分钟，无法撤回")
        } else if (!store.canRecall(m, me.id)) fail("FORBIDDEN", "无权限撤回该消息")
        m.recalled = true
        m.recalledBy = me.id
        c.pins.remove(m.id)
        c.members.keys.forEach { store.push(it, "message.recalled", obj("conversationId" to c.id, "messageId" to m.id, "senderId" to m.senderId)) }
        obj("message" to store.messageView(m, me.id))
    }

    delete("messages/{id}") {
        val (_, m) = store.messageFor(path("id"), me)
        m.deletedFor += me.id
        null
    }

    // ---------------------------------------------------------------- 1:1 calls

    get("calls/active") {
        obj("calls" to store.calls.values.filter { (it.callerId == me.id || it.calleeId == me.id) && (it.status == "ringing" || it.status == "active") }
            .map { c -> store.callView(c, me.id) + obj("fromUser" to store.users[c.callerId]?.let { store.userView(it, me) }) })
    }

    get("calls/pending") {
        obj("calls" to store.calls.values.filter { it.calleeId == me.id && it.status == "ringing" }
            .map { c -> store.callView(c, me.id) + obj("fromUser" to store.users[c.callerId]?.let { store.userView(it, me) }) })
    }

    get("calls/{id}") {
        val call = callFor(path("id"))
        obj("call" to store.callView(call, me.id), "sfu" to store.sfu(call.room, me.id))
    }

    post("calls") {
        val peer = store.user(long("peerId") ?: long("calleeId") ?: 0)
        if (peer.id == me.id || peer.system) fail("CALL_FORBIDDEN", "无法呼叫该用户")
        if (peer.id in me.blocked || me.id in peer.blocked || !store.areFriends(me.id, peer.id)) fail("CALL_FORBIDDEN", "无法呼叫该用户")
        if (store.busy(me.id)) fail("CALL_BUSY", "你正在通话中")
        if (store.busy(peer.id)) fail("CALL_BUSY", "对方正在通话中")
        val kind = if (str("kind") == "video") "video" else "voice"
        val conv = store.directConversation(me.id, peer.id)!!
        val id = store.nextId("call")
        val call = Call(id, conv.id, me.id, peer.id, kind, "ringing", store.now(), room = "call-$id")
        store.calls[id] = call
        store.push(peer.id, "call.incoming", obj("call" to store.callView(call, peer.id), "sfu" to store.sfu(call.room, peer.id),
            "fromUser" to store.userView(me, peer)))
        store.schedule(RING_TIMEOUT_MS) {
            if (call.status == "ringing") store.finishCall(call, "missed", "call.missed", 0)
        }
        obj("call" to store.callView(call, me.id), "sfu" to store.sfu(call.room, me.id))
    }

    post("calls/{id}/accept") {
        val call = callFor(path("id"))
        if (call.calleeId != me.id) fail("CALL_FORBIDDEN", "无法接听该通话")
        if (call.status == "active") return@post obj("call" to store.callView(call, me.id), "sfu" to store.sfu(call.room, me.id))
        if (call.status != "ringing") fail("CALL_ALREADY_ENDED", "通话已结束")
        call.status = "active"
        call.answeredAt = store.now()
        listOf(call.callerId, call.calleeId).forEach { uid ->
            store.push(uid, "call.accepted", obj("call" to store.callView(call, uid), "sfu" to store.sfu(call.room, uid)))
        }
        obj("call" to store.callView(call, me.id), "sfu" to store.sfu(call.room, me.id))
    }

    post("calls/{id}/reject") {
        val call = callFor(path("id"))
        when {
            call.status != "ringing" && call.status != "active" -> {}
            call.status == "active" -> store.finishCall(call, "ended", "call.ended", me.id)
            call.calleeId == me.id -> store.finishCall(call, "rejected", "call.rejected", me.id)
            else -> store.finishCall(call, "missed", "call.ended", me.id)
        }
        obj("call" to store.callView(call, me.id))
    }

    post("calls/{id}/end") {
        val call = callFor(path("id"))
        when (call.status) {
            "ringing" -> store.finishCall(call, "missed", "call.ended", me.id)
            "active" -> store.finishCall(call, "ended", "call.ended", me.id)
        }
        obj("call" to store.callView(call, me.id))
    }
}

const val RING_TIMEOUT_MS = 70_000L

fun Store.messageFor(id: Long, me: User): Pair<Conversation, Message> {
    val m = messages[id] ?: fail("NOT_FOUND", "消息不存在")
    val c = conversations[m.convId] ?: fail("NOT_FOUND", "消息不存在")
    if (!c.members.containsKey(me.id) || m !in visibleMessages(c, me.id)) fail("NOT_FOUND", "消息不存在")
    return c to m
}

/** Moves my read pointer (never backwards) and tells the other members. */
fun Store.markRead(c: Conversation, me: User, upTo: Long) {
    val st = c.members[me.id] ?: return
    val last = c.messages.lastOrNull()?.id ?: return
    val target = minOf(upTo, last)
    if (target <= st.lastRead) return
    st.lastRead = target
    c.members.keys.forEach { push(it, "message.read", obj("conversationId" to c.id, "userId" to me.id, "lastMessageId" to target)) }
}
