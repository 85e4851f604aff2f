// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// SocialRoutes: user search and lookup, profiles, friend requests (add modes anyone/verify/question/
// confirm), friends and remarks, blocks, reports, contact groups, moments, notices, feedback, stickers.
package stubserver

/** Makes two users friends on both sides, opens their chat and tells both. */
fun Store.makeFriends(a: User, b: User) {
    val now = now()
    if (!a.friends.containsKey(b.id)) a.friends[b.id] = Friendship("", now)
    if (!b.friends.containsKey(a.id)) b.friends[a.id] = Friendship("", now)
    val c = directConversation(a.id, b.id)!!
    systemMessage(c, "你们已成为好友，现在可以开始聊天了")
    push(a.id, "friend.accepted", obj("user" to userView(b, a)))
    push(b.id, "friend.accepted", obj("user" to userView(a, b)))
}

fun Store.canSeeMoments(owner: User, viewer: User): Boolean = when {
    owner.id == viewer.id -> true
    owner.deleted || viewer.id in owner.blocked -> false
    owner.momentVisibility == "self" -> false
    owner.momentVisibility == "friends" -> areFriends(owner.id, viewer.id)
    else -> true
}

private fun Store.addMomentNotice(toUser: Long, type: String, mo: Moment, actor: User, commentId: Long?, text: String) {
    if (toUser == actor.id) return
    val n = MomentNotice(nextId("momentNotice"), toUser, type, mo.id, commentId, actor.id, text, now())
    momentNotices += n
    push(toUser, "moment.notification", obj("notification" to obj("id" to n.id, "momentId" to mo.id, "type" to type)))
    push(toUser, if (type == "like") "moment.like" else "moment.comment", obj("momentId" to mo.id))
}

fun Routes.socialRoutes() {
    get("users/search") {
        val q = qStr("q")?.trim().orEmpty()
        if (q.isEmpty()) return@get obj("users" to emptyList<Any>())
        val hits = store.users.values.filter { u ->
            !u.deleted && !u.system && u.id != me.id &&
                (u.orangeId == q || u.account.equals(q, true) || u.nickname.contains(q, true))
        }.take(30)
        obj("users" to hits.map { store.userView(it, me) })
    }

    get("users/blocked") {
        obj("blocked" to me.blocked.keys.mapNotNull { store.users[it] }.map { store.userView(it, me) })
    }

    get("lookup") {
        val q = qStr("q")?.trim().orEmpty().removePrefix("prilavik://user/").removePrefix("prilavik://group/")
        val u = store.users.values.firstOrNull { !it.deleted && (it.orangeId == q || it.account.equals(q, true) || it.id.toString() == q) }
        val g = store.groups.values.firstOrNull { !it.disbanded && (it.groupNo == q || it.prettyNo == q || it.id.toString() == q) }
        obj("user" to u?.let { store.userView(it, me) }, "group" to g?.let { store.groupSearchItem(it, me) })
    }

    get("users/{id}") {
        val u = store.users[path("id")]?.takeIf { !it.deleted } ?: fail("NOT_FOUND", "用户不存在")
        obj("user" to store.userView(u, me, qLong("groupId")), "isFriend" to store.areFriends(me.id, u.id),
            "requestPending" to (store.pendingRequest(me.id, u.id) != null), "friendAddMode" to u.friendAddMode,
            "friendQuestion" to u.friendQuestion.ifBlank { null }, "friendRequestsBlocked" to u.blockFriendRequests)
    }

    get("users/{id}/moments") {
        val u = store.user(path("id"))
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 6).coerceIn(1, 50)
        val list = if (store.canSeeMoments(u, me)) store.moments.values.filter { it.userId == u.id && it.id < before }.sortedByDescending { it.id } else emptyList()
        obj("moments" to list.take(limit).map { store.momentView(it, me) }, "hasMore" to (list.size > limit))
    }

    post("users/{id}/share") {
        val u = store.user(path("id"))
        if (!u.channelCard && u.id != me.id) fail("FORBIDDEN", "对方不允许通过名片添加")
        val card = obj("kind" to "user_card", "userId" to u.id, "nickname" to u.nickname, "avatar" to u.avatar,
            "orangeId" to u.orangeId, "isPretty" to u.pretty, "vipLevel" to store.effectiveVip(u))
        val failed = ArrayList<Long>()
        (longs("userIds") ?: emptyList()).distinct().forEach { to ->
            val target = store.users[to]
            if (target == null || target.deleted || !store.areFriends(me.id, to) || me.id in target.blocked) { failed += to; return@forEach }
            store.cardMessage(store.directConversation(me.id, to)!!, me.id, card, null)
        }
        obj("sent" to (longs("userIds")?.distinct()?.size ?: 0) - failed.size, "failed" to failed)
    }

    post("users/{id}/report") {
        val id = store.user(path("id")).id
        if (id == me.id) fail("CANNOT_REPORT_SELF", "不能举报自己")
        store.addReport(me, "user", id, str("reason"), str("detail"))
        null
    }

    post("users/{id}/block") {
        val u = store.user(path("id"))
        if (u.id == me.id) fail("INVALID_INPUT", "不能拉黑自己")
        me.blocked.putIfAbsent(u.id, store.now())
        null
    }

    delete("users/{id}/block") {
        me.blocked.remove(path("id"))
        null
    }

    get("friends") {
        obj("friends" to me.friends.entries.filter { store.areFriends(me.id, it.key) }.mapNotNull { (id, f) ->
            store.users[id]?.let { obj("user" to store.userView(it, me), "remark" to f.remark, "createdAt" to f.createdAt) }
        })
    }

    post("friends/requests") {
        val to = store.users[long("toUserId") ?: 0]?.takeIf { !it.deleted } ?: fail("NOT_FOUND", "用户不存在")
        if (to.id == me.id) fail("CANNOT_ADD_SELF", "不能添加自己为好友")
        if (to.system) fail("FORBIDDEN", "无法添加该用户")
        if (store.areFriends(me.id, to.id)) fail("ALREADY_FRIENDS", "你们已经是好友了")
        if (to.id in me.blocked) fail("BLOCKED_USER", "你已将对方拉黑，请先解除拉黑")
        if (me.id in to.blocked) fail("BLOCKED_BY_USER", "对方已经将你拉黑")
        val message = str("message")?.trim().orEmpty().take(100)
        // They still count me as a friend (I deleted them): adding back needs no consent.
        if (to.friends.containsKey(me.id)) {
            val r = FriendRequest(store.nextId("friendRequest"), me.id, to.id, message, "accepted", store.now(), store.now())
            store.friendRequests[r.id] = r
            store.makeFriends(me, to)
            return@post obj("request" to store.requestView(r, me))
        }
        store.pendingRequest(to.id, me.id)?.let { theirs ->
            theirs.status = "accepted"; theirs.handledAt = store.now()
            store.makeFriends(me, to)
            return@post obj("request" to store.requestView(theirs, me))
        }
        if (to.blockFriendRequests) fail("FORBIDDEN", "对方已禁止加好友")
        if (store.pendingRequest(me.id, to.id) != null) fail("REQUEST_EXISTS", "已发送过好友申请")
        val answerOk = str("answer")?.trim().orEmpty().equals(to.friendAnswer.trim(), true) && to.friendAnswer.isNotBlank()
        val status = when (to.friendAddMode) {
            "question" -> if (answerOk) "accepted" else fail("INVALID_INPUT", "验证问题回答错误")
            "confirm" -> if (answerOk) "pending" else fail("INVALID_INPUT", "验证问题回答错误")
            "verify" -> "pending"
            else -> "accepted"
        }
        val r = FriendRequest(store.nextId("friendRequest"), me.id, to.id, message, status, store.now(),
            if (status == "accepted") store.now() else null)
        store.friendRequests[r.id] = r
        if (status == "accepted") store.makeFriends(me, to)
        else store.push(to.id, "friend.request", obj("request" to store.requestView(r, to)))
        obj("request" to store.requestView(r, me))
    }

    get("friends/requests") {
        val all = store.friendRequests.values.reversed()
        obj("incoming" to all.filter { it.toId == me.id }.map { store.requestView(it, me) },
            "outgoing" to all.filter { it.fromId == me.id }.map { store.requestView(it, me) })
    }

    post("friends/requests/{id}/accept") {
        val r = store.friendRequests[path("id")]?.takeIf { it.toId == me.id } ?: fail("NOT_FOUND", "好友申请不存在")
        if (r.status != "pending") fail("INVALID_INPUT", "该申请已处理")
        val from = store.user(r.fromId)
        if (from.id in me.blocked) fail("BLOCKED_USER", "你已将对方拉黑，请先解除拉黑")
        r.status = "accepted"; r.handledAt = store.now()
        store.makeFriends(me, from)
        obj("request" to store.requestView(r, me))
    }

    post("friends/requests/{id}/reject") {
        val r = store.friendRequests[path("id")]?.takeIf { it.toId == me.id } ?: fail("NOT_FOUND", "好友申请不存在")
        if (r.status != "pending") fail("INVALID_INPUT", "该申请已处理")
        r.status = "rejected"; r.handledAt = store.now()
        obj("request" to store.requestView(r, me))
    }

    patch("friends/{userId}") {
        val f = me.friends[path("userId")] ?: fail("NOT_FOUND", "对方不是你的好友")
        f.remark = str("remark")?.trim().orEmpty().take(30)
        null
    }

    delete("friends/{userId}") {
        val id = path("userId")
        me.friends.remove(id) ?: fail("NOT_FOUND", "对方不是你的好友")
        store.contactGroups.values.filter { it.ownerId == me.id }.forEach { it.memberIds.remove(id) }
        val c = store.directConversation(me.id, id, create = false)
        c?.members?.get(me.id)?.let { it.hidden = true; it.clearedBefore = c.messages.lastOrNull()?.id ?: 0 }
        c?.let { obj("conversationId" to it.id) }
    }

    get("contact-groups") {
        obj("groups" to store.contactGroups.values.filter { it.ownerId == me.id }.map { contactGroupView(it) })
    }

    post("contact-groups") {
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 20) fail("INVALID_INPUT", "分组名称需为 1-20 个字符")
        val mine = store.contactGroups.values.filter { it.ownerId == me.id }
        if (mine.any { it.name == name }) fail("INVALID_INPUT", "分组名称已存在")
        val g = ContactGroup(store.nextId("contactGroup"), me.id, name, mine.size, store.now())
        store.contactGroups[g.id] = g
        obj("group" to contactGroupView(g))
    }

    patch("contact-groups/{id}") {
        val g = store.contactGroups[path("id")]?.takeIf { it.ownerId == me.id } ?: fail("NOT_FOUND", "分组不存在")
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 20) fail("INVALID_INPUT", "分组名称需为 1-20 个字符")
        g.name = name
        obj("group" to contactGroupView(g))
    }

    delete("contact-groups/{id}") {
        store.contactGroups[path("id")]?.takeIf { it.ownerId == me.id } ?: fail("NOT_FOUND", "分组不存在")
        store.contactGroups.remove(path("id"))
        null
    }

    put("contact-groups/{id}/members") {
        val g = store.contactGroups[path("id")]?.takeIf { it.ownerId == me.id } ?: fail("NOT_FOUND", "分组不存在")
        g.memberIds.clear()
        g.memberIds += (longs("userIds") ?: emptyList()).distinct().filter { store.areFriends(me.id, it) }
        obj("group" to contactGroupView(g))
    }

    // ---------------------------------------------------------------- moments

    post("moments") {
        val text = str("text")?.trim().orEmpty()
        val images = (strs("images") ?: emptyList()).filter { it.isNotBlank() }
        if (text.isEmpty() && images.isEmpty()) fail("INVALID_INPUT", "说点什么或选择图片")
        if (images.size > 9) fail("INVALID_INPUT", "最多 9 张图片")
        val mo = Moment(store.nextId("moment"), me.id, text.take(2000), images, store.now())
        store.moments[mo.id] = mo
        store.users.values.filter { !it.deleted && it.id != me.id && store.areFriends(me.id, it.id) && store.canSeeMoments(me, it) }
            .forEach { store.push(it.id, "moment.new", obj("momentId" to mo.id)) }
        obj("moment" to store.momentView(mo, me))
    }

    get("moments") {
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 20).coerceIn(1, 50)
        val list = store.moments.values.filter { mo ->
            mo.id < before && (mo.userId == me.id ||
                (store.areFriends(me.id, mo.userId) && store.users[mo.userId]?.let { store.canSeeMoments(it, me) } == true))
        }.sortedByDescending { it.id }
        obj("moments" to list.take(limit).map { store.momentView(it, me) }, "hasMore" to (list.size > limit))
    }

    post("moments/{id}/like") {
        val mo = store.moments[path("id")]?.takeIf { m -> store.users[m.userId]?.let { store.canSeeMoments(it, me) } == true }
            ?: fail("NOT_FOUND", "动态不存在或已删除")
        val liked = if (me.id in mo.likes) { mo.likes.remove(me.id); false } else { mo.likes += me.id; true }
        if (liked) store.addMomentNotice(mo.userId, "like", mo, me, null, "")
        obj("liked" to liked, "likeCount" to mo.likes.size)
    }

    post("moments/{id}/comments") {
        val mo = store.moments[path("id")]?.takeIf { m -> store.users[m.userId]?.let { store.canSeeMoments(it, me) } == true }
            ?: fail("NOT_FOUND", "动态不存在或已删除")
        val text = str("text")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 500) fail("INVALID_INPUT", "评论需为 1-500 个字符")
        val replyTo = long("replyToCommentId")?.let { rid -> mo.comments.firstOrNull { it.id == rid } ?: fail("NOT_FOUND", "评论不存在") }
        val c = MomentComment(store.nextId("comment"), mo.id, me.id, text, replyTo?.userId ?: 0, store.now())
        mo.comments += c
        store.addMomentNotice(mo.userId, "comment", mo, me, c.id, text)
        if (replyTo != null && replyTo.userId != mo.userId) store.addMomentNotice(replyTo.userId, "comment", mo, me, c.id, text)
        obj("comment" to store.commentView(c, me))
    }

    delete("moments/{id}/comments/{commentId}") {
        val mo = store.moments[path("id")] ?: fail("NOT_FOUND", "动态不存在或已删除")
        val c = mo.comments.firstOrNull { it.id == path("commentId") } ?: fail("NOT_FOUND", "评论不存在")
        if (c.userId != me.id && mo.userId != me.id) fail("FORBIDDEN", "无权限删除该评论")
        mo.comments.remove(c)
        null
    }

    get("moments/notifications") {
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 30).coerceIn(1, 100)
        val mine = store.momentNotices.filter { it.userId == me.id && store.moments.containsKey(it.momentId) }
        val page = mine.filter { it.id < before }.sortedByDescending { it.id }
        obj("notifications" to page.take(limit).map { store.momentNoticeView(it, me) }, "hasMore" to (page.size > limit),
            "unreadCount" to mine.count { !it.read })
    }

    post("moments/notifications/read") {
        val ids = longs("ids")?.toSet()
        store.momentNotices.filter { it.userId == me.id && (ids == null || it.id in ids) }.forEach { it.read = true }
        null
    }

    delete("moments/{id}") {
        val mo = store.moments[path("id")] ?: fail("NOT_FOUND", "动态不存在或已删除")
        if (mo.userId != me.id) fail("FORBIDDEN", "只能删除自己的动态")
        store.moments.remove(mo.id)
        null
    }

    // ---------------------------------------------------------------- notices, feedback, stickers

    get("notices") {
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 50).coerceIn(1, 100)
        val page = store.notices.filter { it.userId == me.id && it.id < before }.sortedByDescending { it.id }
        obj("notices" to page.take(limit).map { store.noticeView(it) }, "hasMore" to (page.size > limit))
    }

    post("notices/read-all") {
        store.notices.filter { it.userId == me.id }.forEach { it.read = true }
        null
    }

    post("notices/{id}/read") {
        val n = store.notices.firstOrNull { it.id == path("id") && it.userId == me.id } ?: fail("NOT_FOUND", "通知不存在")
        n.read = true
        null
    }

    post("feedback") {
        val content = str("content")?.trim().orEmpty()
        if (content.isEmpty()) fail("INVALID_INPUT", "请填写反馈内容")
        val images = (strs("images") ?: emptyList()).filter { it.isNotBlank() }.take(9)
        store.feedbacks += Feedback(store.nextId("feedback"), me.id, content.take(2000), images, "pending", "", store.now(), store.now())
        null
    }

    get("feedback") {
        obj("feedbacks" to store.feedbacks.filter { it.userId == me.id }.sortedByDescending { it.id }.map { f ->
            obj("id" to f.id, "content" to f.content, "images" to f.images, "status" to f.status, "reply" to f.reply.ifBlank { null },
                "createdAt" to f.createdAt, "updatedAt" to f.updatedAt)
        })
    }

    get("stickers") {
        obj("stickers" to store.stickers.values.filter { it.userId == me.id }.sortedByDescending { it.id }.map { stickerView(it) })
    }

    post("stickers") {
        val url = str("url")?.trim().orEmpty().let { if (it.startsWith(store.origin)) it.removePrefix(store.origin) else it }
        val name = url.substringAfter("/uploads/", "")
        val up = store.uploads[name] ?: fail("NOT_FOUND", "图片不存在，请重新上传")
        if (!up.contentType.startsWith("image/")) fail("UNSUPPORTED_TYPE", "文件类型不支持")
        if (up.bytes.size > 2 * 1024 * 1024) fail("STICKER_TOO_LARGE", "表情不能超过 2MB")
        val mine = store.stickers.values.filter { it.userId == me.id }
        if (mine.any { it.url == "/uploads/$name" }) return@post obj("sticker" to stickerView(mine.first { it.url == "/uploads/$name" }))
        if (mine.size >= 50) fail("STICKER_LIMIT", "最多添加 50 个表情")
        val s = Sticker(store.nextId("sticker"), me.id, "/uploads/$name", int("width")?.takeIf { it > 0 },
            int("height")?.takeIf { it > 0 }, up.bytes.size.toLong(), store.now())
        store.stickers[s.id] = s
        obj("sticker" to stickerView(s))
    }

    delete("stickers/{id}") {
        store.stickers[path("id")]?.takeIf { it.userId == me.id } ?: fail("NOT_FOUND", "表情不存在")
        store.stickers.remove(path("id"))
        null
    }
}

fun Store.addReport(me: User, targetType: String, targetId: Long, reason: String?, detail: String?) {
    val r = reason?.trim().orEmpty()
    if (r.isEmpty()) fail("INVALID_INPUT", "请选择举报原因")
    if (reports.any { it.reporterId == me.id && it.targetType == targetType && it.targetId == targetId }) fail("ALREADY_REPORTED", "你已经举报过了")
    reports += Report(nextId("report"), me.id, targetType, targetId, r, detail?.trim().orEmpty(), now())
}
