// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// GroupRoutes: groups with owner/admin/member roles, settings and notices, all-mute and member mutes,
// blacklist, join requests and approval, invites, sharing, upgrades, meetings and group voice calls.
package stubserver

private val GROUP_TYPES = setOf("normal", "super", "supreme")

private fun Req.memberOf(groupId: Long): Pair<Group, GroupMember> {
    val g = store.group(groupId)
    val gm = g.members[me.id] ?: fail("FORBIDDEN", "你不是该群成员")
    return g to gm
}

private fun Req.managerOf(groupId: Long): Pair<Group, GroupMember> {
    val (g, gm) = memberOf(groupId)
    if (gm.role == "member") fail("FORBIDDEN", "仅群主和管理员可以操作")
    return g to gm
}

private fun Req.ownerOf(groupId: Long): Group {
    val (g, gm) = memberOf(groupId)
    if (gm.role != "owner") fail("FORBIDDEN", "仅群主可以操作")
    return g
}

/** Whether [actor] may act on [target] (remove, mute, blacklist): the owner over all, admins over members. */
private fun outranks(actor: GroupMember, target: GroupMember?): Boolean =
    target == null || actor.role == "owner" && target.role != "owner" || actor.role == "admin" && target.role == "member"

fun Store.groupDetail(g: Group, viewer: User): Map<String, Any?> {
    val role = g.members[viewer.id]?.role
    val hidden = g.hideMembers && (role == null || role == "member")
    val shown = if (hidden) g.members.values.filter { it.role != "member" || it.userId == viewer.id } else g.members.values.toList()
    return obj("group" to groupView(g), "members" to shown.map { memberView(g, it, viewer) }, "myRole" to role,
        "upgradeInfo" to upgradeInfo(g), "membersHidden" to hidden, "memberStats" to memberStats(g))
}

fun Store.groupNotice(g: Group, to: Collection<Long>, action: String, title: String, body: String, actorId: Long, type: String = "group_notice") {
    to.forEach { addNotice(it, type, title, body, g.id, action, actorId) }
}

private fun Store.managers(g: Group): List<Long> = g.members.values.filter { it.role != "member" }.map { it.userId }

/** Adds [u] to [g], posts the join message and tells the members and the newcomer. */
fun Store.joinGroup(g: Group, u: User, invitedBy: User? = null) {
    if (g.members.containsKey(u.id)) return
    if (g.members.size + 1 > effectiveMemberLimit(g)) fail("GROUP_MEMBER_LIMIT", "群人数已达上限")
    addGroupMember(g, u.id)
    joinRequests.values.filter { it.groupId == g.id && it.userId == u.id && it.status == "pending" }.forEach { it.status = "approved" }
    val c = conversations[g.convId]!!
    systemMessage(c, if (invitedBy != null) "${invitedBy.nickname} 邀请 ${u.nickname} 加入了群聊" else "${u.nickname} 加入了群聊")
    pushGroup(g, "group.member.joined", obj("userId" to u.id))
    push(u.id, "group.created", obj("conversation" to convView(c, u), "group" to groupView(g)))
}

private fun Store.leaveGroup(g: Group, userId: Long, text: String) {
    val everyone = g.members.keys.toList()
    removeGroupMember(g, userId)
    conversations[g.convId]?.let { systemMessage(it, text) }
    everyone.forEach { push(it, "group.member.left", obj("groupId" to g.id, "userId" to userId)) }
}

private fun Store.meetingCard(mt: Meeting, status: String): Map<String, Any?> = obj(
    "kind" to if (mt.kind == "call") "call" else "meeting", "title" to mt.title, "topic" to mt.title, "status" to status,
    "callType" to if (mt.kind == "call") mt.room.substringAfterLast('-', "voice").let { if (it == "video") "video" else "voice" } else null,
    "fromUserId" to mt.starterId, "callerName" to users[mt.starterId]?.nickname, "groupId" to mt.groupId, "meetingId" to mt.id,
    "scope" to "group",
)

/** Ends a meeting or group call, updates its card and sends [event] with the closing message. */
private fun Store.endSession(g: Group, mt: Meeting, event: String) {
    mt.endedAt = now()
    if (mt.kind == "call") g.call = null else g.meeting = null
    val secs = ((mt.endedAt - mt.startedAt) / 1000).toInt()
    val text = "%02d:%02d".format(secs / 60, secs % 60)
    conversations[g.convId]?.messages?.lastOrNull { it.content.contains("\"meetingId\":${mt.id}") && it.content.startsWith(Store.CARD_PREFIX) }
        ?.let { updateCard(it.id, obj("status" to "ended", "duration" to text)) }
    val c = conversations[g.convId] ?: return
    val m = systemMessage(c, if (mt.kind == "call") "群通话已结束，时长 $text" else "会议已结束，时长 $text")
    c.members.keys.forEach { push(it, event, obj("groupId" to g.id, "conversationId" to c.id, "message" to messageView(m, it))) }
}

private fun Store.commentView(mt: Meeting, cm: MeetingComment): Map<String, Any?> {
    val u = users[cm.userId]
    return obj("id" to cm.id, "meetingId" to mt.id, "text" to cm.text, "createdAt" to cm.createdAt,
        "user" to u?.let { obj("id" to it.id, "nickname" to displayName(it, groups[mt.groupId]), "avatar" to it.avatar,
            "vipLevel" to effectiveVip(it), "prettyId" to it.pretty, "orangeId" to it.orangeId) })
}

fun Routes.groupRoutes() {
    get("groups/search") {
        val q = qStr("q")?.trim().orEmpty()
        val hits = if (q.isEmpty()) emptyList() else store.groups.values.filter { g ->
            !g.disbanded && g.searchable && (g.name.contains(q, true) || g.groupNo == q || g.prettyNo == q)
        }.take(30)
        obj("groups" to hits.map { store.groupSearchItem(it, me) })
    }

    get("groups/mine") {
        obj("groups" to store.groups.values.filter { !it.disbanded && it.members.containsKey(me.id) }.map { store.groupView(it) })
    }

    post("groups") {
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 30) fail("INVALID_INPUT", "群名称需为 1-30 个字符")
        val type = str("groupType")?.trim()?.ifEmpty { null } ?: "normal"
        if (type !in GROUP_TYPES) fail("INVALID_INPUT", "群类型不正确")
        if (store.effectiveVip(me) < store.vipNeededFor(type)) fail("FORBIDDEN", "开通更高等级会员后才能创建该类型的群")
        val invitees = (longs("memberIds") ?: emptyList()).distinct()
            .filter { it != me.id && store.areFriends(me.id, it) }.mapNotNull { store.users[it] }
        if (invitees.size + 1 > store.memberLimitFor(type)) fail("GROUP_MEMBER_LIMIT", "群人数已达上限")
        val gid = store.nextId("group")
        val c = Conversation(store.nextId("conv"), "group", gid, store.now())
        store.conversations[c.id] = c
        val g = Group(gid, name, me.id, store.nextId("groupNo", 20000001).toString(), store.now(), c.id)
        g.groupType = type
        g.avatar = str("avatar")?.trim().orEmpty()
        g.description = str("description")?.trim().orEmpty()
        store.groups[gid] = g
        store.addGroupMember(g, me.id, "owner")
        invitees.forEach { store.addGroupMember(g, it.id) }
        store.systemMessage(c, if (invitees.isEmpty()) "${me.nickname} 创建了群聊"
        else "${me.nickname} 创建了群聊，并邀请 ${invitees.joinToString("、") { it.nickname }} 加入")
        g.members.keys.forEach { uid ->
            store.push(uid, "group.created", obj("conversation" to store.convView(c, store.users[uid]!!), "group" to store.groupView(g)))
        }
        store.groupNotice(g, invitees.map { it.id }, "member_joined", "群聊邀请", "${me.nickname} 邀请你加入了群聊「$name」", me.id, "group_invite")
        obj("group" to store.groupView(g), "conversation" to store.convView(c, me))
    }

    get("groups/{id}/preview") {
        val g = store.group(path("id"))
        store.groupDetail(g, me)
    }

    get("groups/{id}") {
        val (g, _) = memberOf(path("id"))
        store.groupDetail(g, me)
    }

    patch("groups/{id}") {
        val (g, _) = managerOf(path("id"))
        str("name")?.trim()?.let { if (it.isEmpty() || it.length > 30) fail("INVALID_INPUT", "群名称需为 1-30 个字符"); g.name = it }
        str("avatar")?.let { g.avatar = it.trim() }
        str("description")?.let { g.description = it.trim().take(500) }
        bool("searchable")?.let { g.searchable = it }
        bool("hideMembers")?.let { g.hideMembers = it }
        bool("joinApproval")?.let { g.joinApproval = it }
        bool("allMuted")?.let { muted ->
            if (muted != g.allMuted) {
                g.allMuted = muted
                store.systemMessage(store.conversations[g.convId]!!, if (muted) "已开启全员禁言" else "已关闭全员禁言")
            }
        }
        val notice = str("notice")
        val images = strs("noticeImages")
        if (notice != null || images != null) {
            g.notice = notice?.trim()?.take(2000) ?: g.notice
            g.noticeImages = images?.filter { it.isNotBlank() } ?: g.noticeImages
            g.noticeUpdatedAt = store.now()
            if (g.notice.isNotBlank() || g.noticeImages.isNotEmpty()) {
                store.cardMessage(store.conversations[g.convId]!!, me.id, obj("kind" to "group_notice", "groupId" to g.id,
                    "groupName" to g.name, "text" to g.notice, "images" to g.noticeImages, "updatedAt" to g.noticeUpdatedAt), null)
                store.groupNotice(g, g.members.keys.filter { it != me.id }, "notice_updated", "群公告", g.notice, me.id)
            }
        }
        store.pushGroup(g, "group.updated")
        obj("group" to store.groupView(g))
    }

    post("groups/{id}/upgrade") {
        val g = ownerOf(path("id"))
        val info = store.upgradeInfo(g)
        if (info["canUpgrade"] != true) fail("FORBIDDEN", (info["reason"] as? String) ?: "暂不满足升级条件")
        g.groupType = info["targetType"] as String
        store.systemMessage(store.conversations[g.convId]!!, "群聊已升级，人数上限 ${store.memberLimitFor(g.groupType)}")
        store.pushGroup(g, "group.updated")
        obj("group" to store.groupView(g))
    }

    delete("groups/{id}") {
        val g = ownerOf(path("id"))
        store.groupNotice(g, g.members.keys.filter { it != me.id }, "group_disbanded", "群聊已解散", "群聊「${g.name}」已被群主解散", me.id)
        store.pushGroup(g, "group.updated")
        g.disbanded = true
        g.meeting = null; g.call = null
        g.members.clear()
        store.conversations[g.convId]?.members?.clear()
        null
    }

    post("groups/{id}/report") {
        val g = store.group(path("id"))
        store.addReport(me, "group", g.id, str("reason"), str("detail"))
        null
    }

    post("groups/{id}/blacklist") {
        val (g, gm) = managerOf(path("id"))
        val target = store.user(long("userId") ?: 0)
        if (target.id == me.id) fail("INVALID_INPUT", "不能拉黑自己")
        if (!outranks(gm, g.members[target.id])) fail("FORBIDDEN", "无权限操作该成员")
        g.blacklist[target.id] = str("reason")?.trim().orEmpty() to store.now()
        store.joinRequests.values.filter { it.groupId == g.id && it.userId == target.id && it.status == "pending" }.forEach { it.status = "rejected" }
        if (g.members.containsKey(target.id)) {
            store.leaveGroup(g, target.id, "${target.nickname} 被移出了群聊")
            store.groupNotice(g, listOf(target.id), "member_removed", "你已被移出群聊", "你已被移出群聊「${g.name}」", me.id)
        }
        null
    }

    delete("groups/{id}/blacklist") {
        val (g, _) = managerOf(path("id"))
        g.blacklist.remove(qLong("userId") ?: long("userId") ?: 0)
        null
    }

    get("groups/{id}/blacklist") {
        val (g, _) = managerOf(path("id"))
        obj("blacklist" to g.blacklist.map { (uid, entry) ->
            obj("userId" to uid, "user" to store.users[uid]?.let { store.userView(it, me) }, "reason" to entry.first, "createdAt" to entry.second)
        })
    }

    post("groups/{id}/join-requests") {
        val g = store.group(path("id"))
        if (g.members.containsKey(me.id)) fail("INVALID_INPUT", "你已经是群成员了")
        if (g.banned) fail("GROUP_BANNED", "群聊已被封禁")
        if (g.blacklist.containsKey(me.id)) fail("FORBIDDEN", "你已被该群拉黑，无法申请加入")
        if (g.members.size + 1 > store.effectiveMemberLimit(g)) fail("GROUP_MEMBER_LIMIT", "群人数已达上限")
        if (!g.joinApproval) { store.joinGroup(g, me); return@post null }
        if (store.joinRequests.values.any { it.groupId == g.id && it.userId == me.id && it.status == "pending" }) fail("REQUEST_EXISTS", "已提交过入群申请")
        val r = JoinRequest(store.nextId("joinRequest"), g.id, me.id, str("message")?.trim().orEmpty().take(100), "pending", store.now())
        store.joinRequests[r.id] = r
        store.groupNotice(g, store.managers(g), "join_request", "入群申请", "${me.nickname} 申请加入群聊「${g.name}」", me.id)
        null
    }

    get("groups/{id}/join-requests") {
        val (g, _) = managerOf(path("id"))
        obj("requests" to store.joinRequests.values.filter { it.groupId == g.id }.sortedByDescending { it.id }.map { r ->
            obj("id" to r.id, "groupId" to r.groupId, "user" to store.users[r.userId]?.let { store.userView(it, me) },
                "message" to r.message, "status" to r.status, "createdAt" to r.createdAt)
        })
    }

    post("groups/{id}/join-requests/{requestId}/approve") {
        val (g, _) = managerOf(path("id"))
        val r = store.joinRequests[path("requestId")]?.takeIf { it.groupId == g.id } ?: fail("NOT_FOUND", "申请不存在")
        if (r.status != "pending") fail("INVALID_INPUT", "该申请已处理")
        val u = store.user(r.userId)
        if (g.blacklist.containsKey(u.id)) fail("FORBIDDEN", "该用户在群黑名单中")
        store.joinGroup(g, u)
        r.status = "approved"
        store.groupNotice(g, listOf(u.id), "join_approved", "入群申请已通过", "你已加入群聊「${g.name}」", me.id)
        null
    }

    post("groups/{id}/join-requests/{requestId}/reject") {
        val (g, _) = managerOf(path("id"))
        val r = store.joinRequests[path("requestId")]?.takeIf { it.groupId == g.id } ?: fail("NOT_FOUND", "申请不存在")
        if (r.status != "pending") fail("INVALID_INPUT", "该申请已处理")
        r.status = "rejected"
        store.groupNotice(g, listOf(r.userId), "join_rejected", "入群申请未通过", "你加入群聊「${g.name}」的申请未通过", me.id)
        null
    }

    post("groups/{id}/share") {
        val (g, _) = memberOf(path("id"))
        val ids = (longs("userIds") ?: emptyList()).distinct()
        if (ids.size > store.config.groupShareMaxCount) fail("INVALID_INPUT", "一次最多分享给 ${store.config.groupShareMaxCount} 人")
        val card = obj("kind" to "group_card", "groupId" to g.id, "name" to g.name, "avatar" to g.avatar,
            "memberCount" to g.members.size, "groupNo" to g.groupNo, "prettyId" to g.prettyNo)
        val clientId = str("clientId")
        val failed = ArrayList<Long>()
        ids.forEach { to ->
            val target = store.users[to]
            if (target == null || target.deleted || !store.areFriends(me.id, to) || me.id in target.blocked) { failed += to; return@forEach }
            store.cardMessage(store.directConversation(me.id, to)!!, me.id, card, clientId?.let { "$it-$to" })
        }
        obj("sent" to ids.size - failed.size, "failed" to failed)
    }

    post("groups/{id}/join") {
        val g = store.group(path("id"))
        if (!g.members.containsKey(me.id)) {
            if (g.banned) fail("GROUP_BANNED", "群聊已被封禁")
            if (g.blacklist.containsKey(me.id)) fail("FORBIDDEN", "你已被该群拉黑，无法加入")
            if (g.joinApproval) fail("FORBIDDEN", "该群需要审核，请提交入群申请")
            store.joinGroup(g, me)
        }
        obj("conversation" to store.convView(store.conversations[g.convId]!!, me), "group" to store.groupView(g))
    }

    post("groups/{id}/leave") {
        val (g, gm) = memberOf(path("id"))
        if (gm.role == "owner") fail("FORBIDDEN", "群主需先转让群主或解散群聊")
        store.leaveGroup(g, me.id, "${me.nickname} 退出了群聊")
        store.groupNotice(g, listOf(g.ownerId), "member_left", "成员退群", "${me.nickname} 退出了群聊「${g.name}」", me.id)
        null
    }

    post("groups/{id}/members") {
        val (g, gm) = memberOf(path("id"))
        if (gm.role == "member" && g.joinApproval) fail("FORBIDDEN", "该群需由群主或管理员邀请")
        val adds = (longs("userIds") ?: emptyList()).distinct()
            .filter { !g.members.containsKey(it) && !g.blacklist.containsKey(it) && store.areFriends(me.id, it) }
            .mapNotNull { store.users[it] }
        if (g.members.size + adds.size > store.effectiveMemberLimit(g)) fail("GROUP_MEMBER_LIMIT", "群人数已达上限")
        adds.forEach { u ->
            store.joinGroup(g, u, me)
            store.groupNotice(g, listOf(u.id), "member_joined", "群聊邀请", "${me.nickname} 邀请你加入了群聊「${g.name}」", me.id, "group_invite")
        }
        store.groupDetail(g, me)
    }

    delete("groups/{id}/members/{userId}") {
        val (g, gm) = managerOf(path("id"))
        val target = g.members[path("userId")] ?: fail("NOT_FOUND", "该用户不是群成员")
        if (target.userId == me.id || !outranks(gm, target)) fail("FORBIDDEN", "无权限移除该成员")
        val u = store.users[target.userId]
        store.leaveGroup(g, target.userId, "${u?.nickname ?: "成员"} 被移出了群聊")
        store.groupNotice(g, listOf(target.userId), "member_removed", "你已被移出群聊", "你已被移出群聊「${g.name}」", me.id)
        null
    }

    patch("groups/{id}/members/{userId}/nickname") {
        val (g, gm) = memberOf(path("id"))
        val target = g.members[path("userId")] ?: fail("NOT_FOUND", "该用户不是群成员")
        if (target.userId != me.id && !outranks(gm, target)) fail("FORBIDDEN", "无权限修改该成员的群昵称")
        val nick = str("groupNickname")?.trim().orEmpty()
        if (nick.length > 20) fail("INVALID_INPUT", "群昵称最多 20 个字符")
        target.nickname = nick
        store.pushGroup(g, "group.member.updated", obj("userId" to target.userId))
        obj("member" to store.memberView(g, target, me))
    }

    get("groups/{id}/mention-candidates") {
        val (g, gm) = memberOf(path("id"))
        val restricted = g.hideMembers && gm.role == "member"
        val list = g.members.values.filter { it.userId != me.id && (!restricted || it.role != "member") }
        obj("restricted" to restricted, "members" to list.mapNotNull { m ->
            store.users[m.userId]?.let { u ->
                obj("id" to u.id, "nickname" to u.nickname, "avatar" to u.avatar, "orangeId" to u.orangeId, "prettyId" to u.pretty,
                    "vipLevel" to store.effectiveVip(u), "role" to m.role, "groupNickname" to m.nickname.ifBlank { null })
            }
        })
    }

    post("groups/{id}/members/{userId}/mute") {
        val (g, gm) = managerOf(path("id"))
        val target = g.members[path("userId")] ?: fail("NOT_FOUND", "该用户不是群成员")
        if (target.userId == me.id || !outranks(gm, target)) fail("FORBIDDEN", "无权限禁言该成员")
        val minutes = (int("durationMinutes") ?: 0).coerceAtMost(30 * 24 * 60)
        target.mutedUntil = if (minutes <= 0) 0 else store.now() + minutes * 60_000L
        store.pushGroup(g, "group.member.muted", obj("userId" to target.userId, "mutedUntil" to target.mutedUntil))
        obj("member" to store.memberView(g, target, me))
    }

    post("groups/{id}/members/{userId}/admin") {
        val g = ownerOf(path("id"))
        val target = g.members[path("userId")] ?: fail("NOT_FOUND", "该用户不是群成员")
        if (target.role == "owner") fail("FORBIDDEN", "不能修改群主")
        val admin = bool("isAdmin") ?: fail("INVALID_INPUT", "缺少 isAdmin")
        target.role = if (admin) "admin" else "member"
        store.groupNotice(g, listOf(target.userId), if (admin) "admin_granted" else "admin_revoked",
            if (admin) "你已成为管理员" else "你的管理员身份已被取消", "群聊「${g.name}」", me.id)
        store.pushGroup(g, "group.member.admin", obj("userId" to target.userId, "isAdmin" to admin))
        obj("member" to store.memberView(g, target, me))
    }

    post("groups/{id}/transfer") {
        val g = ownerOf(path("id"))
        val target = g.members[long("userId") ?: 0] ?: fail("NOT_FOUND", "该用户不是群成员")
        if (target.userId == me.id) fail("INVALID_INPUT", "不能转让给自己")
        target.role = "owner"
        g.members[me.id]!!.role = "member"
        g.ownerId = target.userId
        store.systemMessage(store.conversations[g.convId]!!, "${me.nickname} 已将群主转让给 ${store.users[target.userId]?.nickname}")
        store.groupNotice(g, listOf(target.userId), "owner_transferred", "你已成为群主", "${me.nickname} 将群聊「${g.name}」转让给了你", me.id)
        store.pushGroup(g, "group.updated")
        null
    }

    // ---------------------------------------------------------------- meetings and group calls

    get("groups/{id}/meeting/comments") {
        val (g, _) = memberOf(path("id"))
        val mt = g.meeting ?: return@get obj("comments" to emptyList<Any>())
        obj("comments" to mt.comments.map { store.commentView(mt, it) })
    }

    post("groups/{id}/meeting/comments") {
        val (g, _) = memberOf(path("id"))
        val mt = g.meeting ?: fail("NOT_FOUND", "会议已结束")
        val text = (str("text") ?: str("content"))?.trim().orEmpty()
        if (text.isEmpty() || text.length > 500) fail("INVALID_INPUT", "评论需为 1-500 个字符")
        val cm = MeetingComment("mc" + store.nextId("meetingComment"), mt.id, me.id, text, store.now())
        mt.comments += cm
        store.commentView(mt, cm)
    }

    post("groups/{id}/meeting") {
        val (g, gm) = memberOf(path("id"))
        if (g.banned) fail("GROUP_BANNED", "群聊已被封禁")
        g.meeting?.let { return@post obj("meeting" to store.meetingView(it), "sfu" to store.sfu(it.room, me.id)) }
        if (gm.role == "member") fail("GROUP_MEETING_FORBIDDEN", "仅群主和管理员可以发起会议")
        if (store.config.meetingRequiresPretty && g.prettyNo.isBlank()) fail("GROUP_MEETING_REQUIRES_PRETTY", "群聊需要靓号才能发起会议")
        val id = store.nextId("meeting")
        val title = str("title")?.trim()?.ifEmpty { null }?.take(50) ?: "${g.name}的会议"
        val mt = Meeting(id, g.id, "meeting", title, me.id, store.now(), "group-${g.id}-meeting-$id")
        g.meeting = mt
        val m = store.cardMessage(store.conversations[g.convId]!!, me.id, store.meetingCard(mt, "active"), null)
        store.pushGroup(g, "group.updated")
        obj("meeting" to store.meetingView(mt), "message" to store.messageView(m, me.id), "sfu" to store.sfu(mt.room, me.id))
    }

    get("groups/{id}/meeting") {
        val (g, _) = memberOf(path("id"))
        val mt = g.meeting ?: return@get obj()
        if (me.id in mt.kicked) fail("FORBIDDEN", "你已被移出本次会议")
        obj("meeting" to store.meetingView(mt), "sfu" to store.sfu(mt.room, me.id))
    }

    post("groups/{id}/meeting/end") {
        val (g, gm) = memberOf(path("id"))
        val mt = g.meeting ?: fail("NOT_FOUND", "会议已结束")
        if (mt.starterId != me.id && gm.role == "member") fail("FORBIDDEN", "仅发起人、群主和管理员可以结束会议")
        store.endSession(g, mt, "group.meeting.ended")
        null
    }

    post("groups/{id}/meeting/mute") {
        val (g, _) = managerOf(path("id"))
        val mt = g.meeting ?: fail("NOT_FOUND", "会议已结束")
        val uid = long("userId") ?: fail("INVALID_INPUT", "缺少 userId")
        val muted = bool("muted") ?: true
        if (muted) mt.muted += uid else mt.muted -= uid
        store.pushGroup(g, "group.meeting.muted", obj("userId" to uid, "targetUserId" to uid, "muted" to muted))
        null
    }

    post("groups/{id}/meeting/kick") {
        val (g, gm) = managerOf(path("id"))
        val mt = g.meeting ?: fail("NOT_FOUND", "会议已结束")
        val uid = long("userId") ?: fail("INVALID_INPUT", "缺少 userId")
        if (uid == me.id || !outranks(gm, g.members[uid])) fail("FORBIDDEN", "无权限操作该成员")
        mt.kicked += uid
        store.pushGroup(g, "group.meeting.kicked", obj("userId" to uid, "targetUserId" to uid))
        null
    }

    post("groups/{id}/call") {
        val (g, _) = memberOf(path("id"))
        if (g.banned) fail("GROUP_BANNED", "群聊已被封禁")
        g.call?.let { return@post obj("meeting" to store.meetingView(it), "sfu" to store.sfu(it.room, me.id)) }
        val kind = if (str("kind") == "video") "video" else "voice"
        val id = store.nextId("meeting")
        val mt = Meeting(id, g.id, "call", if (kind == "video") "群视频通话" else "群语音通话", me.id, store.now(), "group-${g.id}-call-$id-$kind")
        g.call = mt
        val c = store.conversations[g.convId]!!
        val m = store.cardMessage(c, me.id, store.meetingCard(mt, "active"), null)
        c.members.keys.forEach { uid ->
            store.push(uid, "group.call.started", obj("groupId" to g.id, "conversationId" to c.id, "message" to store.messageView(m, uid)))
        }
        obj("meeting" to store.meetingView(mt), "message" to store.messageView(m, me.id), "sfu" to store.sfu(mt.room, me.id))
    }

    post("groups/{id}/call/end") {
        val (g, gm) = memberOf(path("id"))
        val mt = g.call ?: fail("NOT_FOUND", "群通话已结束")
        if (mt.starterId != me.id && gm.role == "member") fail("FORBIDDEN", "仅发起人、群主和管理员可以结束群通话")
        store.endSession(g, mt, "group.call.ended")
        null
    }
}
