// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// AuthRoutes: public config, app version, email codes, register/login/refresh/logout/reset, the
// signed-in user's profile, passwords, privacy, account deletion, ban appeal, invites and uploads.
package stubserver

private val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val ACCOUNT_RE = Regex("^[A-Za-z][A-Za-z0-9_]{3,19}$")
private val FRIEND_MODES = setOf("anyone", "verify", "question", "confirm")
private val MOMENT_VISIBILITY = setOf("all", "friends", "self")

fun Store.consumeEmailCode(email: String, code: String) {
    val hit = emailCodes.lastOrNull { it.email.equals(email, true) && it.code == code.trim() && it.expiresAt > now() }
        ?: fail("INVALID_INPUT", "验证码错误或已过期")
    emailCodes.removeAll { it.email.equals(hit.email, true) }
}

fun Store.grantInviteRewards(inviter: User) {
    val verified = users.values.count { it.invitedBy == inviter.id && it.emailVerified && !it.deleted }
    inviteTiers.filter { it.enabled && verified >= it.threshold && it.id !in inviter.grantedInviteTiers }.forEach { tier ->
        inviter.grantedInviteTiers += tier.id
        extendVip(inviter, tier.vipLevel, tier.vipDays)
        addNotice(inviter.id, "system", "邀请奖励已发放", "已为你开通 ${tier.vipDays} 天会员", null, "", 0)
    }
}

fun Store.extendVip(u: User, level: Int, days: Int) {
    val base = if (effectiveVip(u) == level && u.vipExpireAt > now()) u.vipExpireAt else now()
    if (effectiveVip(u) > level && u.vipExpireAt > now()) return
    u.vipLevel = level
    u.vipExpireAt = base + days * 24L * 3600 * 1000
    push(u.id, "user.updated", obj("user" to userView(u, u)))
}

fun Store.privacyView(u: User): Map<String, Any?> = obj(
    "blockFriendRequests" to u.blockFriendRequests, "friendAddMode" to u.friendAddMode, "friendQuestion" to u.friendQuestion,
    "hasFriendAnswer" to u.friendAnswer.isNotBlank(),
    "friendChannels" to obj("group" to u.channelGroup, "qr" to u.channelQr, "card" to u.channelCard),
    "showOnlineStatus" to u.showOnlineStatus, "momentVisibility" to u.momentVisibility,
)

private fun appealView(a: Appeal): Map<String, Any?> = obj("appeal" to obj(
    "status" to a.status, "reason" to a.reason, "reply" to a.reply.ifBlank { null }, "createdAt" to a.createdAt,
    "handledAt" to a.handledAt))

fun Routes.authRoutes() {
    get("config/public", Access.PUBLIC) {
        val c = store.config
        obj("appName" to c.appName, "version" to c.version, "downloadUrl" to c.downloadUrl, "announcement" to c.announcement,
            "emailVerificationEnabled" to c.emailVerificationEnabled, "emailVerificationAvailable" to c.emailVerificationAvailable,
            "signupBonusCoins" to c.signupBonusCoins, "checkinRewardCoins" to c.checkinRewardCoins,
            "vipLevels" to store.vipLevels.map { vipView(it) },
            "prettyIds" to store.prettyItems.values.filter { it.status == "available" }.map { store.prettyView(it) },
            "membershipLimits" to (0..3).map { lv ->
                obj("level" to lv, "friendLimit" to listOf(500, 1000, 2000, 5000)[lv],
                    "normalGroupCount" to listOf(5, 10, 20, 50)[lv], "normalGroupMemberLimit" to store.memberLimitFor("normal"),
                    "superGroupCount" to listOf(0, 0, 3, 10)[lv], "superGroupMemberLimit" to store.memberLimitFor("super"),
                    "supremeGroupCount" to listOf(0, 0, 0, 3)[lv], "supremeGroupMemberLimit" to store.memberLimitFor("supreme"))
            },
            "groupShareMaxCount" to c.groupShareMaxCount, "customerServiceEnabled" to c.customerServiceEnabled,
            "walletRechargeEnabled" to c.walletRechargeEnabled, "walletWithdrawEnabled" to c.walletWithdrawEnabled)
    }

    get("app/version", Access.PUBLIC) {
        val c = store.config
        obj("versionName" to c.latestVersionName, "versionCode" to c.latestVersionCode, "notes" to c.latestVersionNotes,
            "downloadUrl" to c.downloadUrl, "force" to c.forceUpdate, "publishedAt" to c.versionPublishedAt)
    }

    post("auth/email-code", Access.PUBLIC) {
        val email = str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL_RE.matches(email)) fail("INVALID_INPUT", "邮箱格式不正确")
        if (!store.config.emailVerificationAvailable) fail("EMAIL_SERVICE_UNAVAILABLE", "邮件服务未配置，请稍后再试")
        val purpose = str("purpose")?.trim().orEmpty()
        val owner = store.users.values.firstOrNull { !it.deleted && it.email.equals(email, true) }
        when (purpose) {
            "register", "bind" -> if (owner != null) fail("EMAIL_TAKEN", "该邮箱已绑定其他账号")
            "reset_password" -> if (owner == null) fail("NOT_FOUND", "该邮箱未绑定账号")
        }
        val code = store.randomDigits(6)
        store.emailCodes += EmailCode(email, code, purpose, store.now() + 600_000)
        println("stub-server: email code for $email ($purpose): $code")
        obj("sent" to true, "ttlSeconds" to 600)
    }

    post("auth/register", Access.PUBLIC) {
        val nickname = str("nickname")?.trim().orEmpty()
        val password = str("password").orEmpty()
        if (nickname.isEmpty() || nickname.length > 20) fail("INVALID_INPUT", "昵称需为 1-20 个字符")
        if (password.length < 6) fail("INVALID_INPUT", "密码至少 6 位")
        val email = str("email")?.trim()?.lowercase().orEmpty()
        val code = str("emailCode")?.trim().orEmpty()
        val verification = store.config.emailVerificationEnabled
        if (verification && email.isEmpty()) fail("INVALID_INPUT", "请输入邮箱")
        if (verification && code.isEmpty()) fail("INVALID_INPUT", "请输入邮箱验证码")
        if (email.isNotEmpty()) {
            if (!EMAIL_RE.matches(email)) fail("INVALID_INPUT", "邮箱格式不正确")
            if (store.users.values.any { !it.deleted && it.email.equals(email, true) }) fail("EMAIL_TAKEN", "该邮箱已绑定其他账号")
        }
        val account = str("account")?.trim().orEmpty()
        if (account.isNotEmpty()) {
            if (!ACCOUNT_RE.matches(account)) fail("INVALID_INPUT", "账号需以字母开头，4-20 位字母、数字或下划线")
            if (store.users.values.any { it.account.equals(account, true) }) fail("ACCOUNT_TAKEN", "该账号已被注册")
        }
        val inviteCode = str("inviteCode")?.trim().orEmpty()
        val inviter = if (inviteCode.isEmpty()) null
        else store.users.values.firstOrNull { !it.deleted && it.inviteCode.equals(inviteCode, true) }
            ?: fail("INVALID_INPUT", "邀请码无效")
        if (email.isNotEmpty() && code.isNotEmpty()) store.consumeEmailCode(email, code)
        val orange = store.nextOrangeId()
        val u = User(store.nextId("user", 10001), account.ifEmpty { orange }, orange, nickname, password, store.now())
        u.email = email
        u.emailVerified = email.isNotEmpty() && code.isNotEmpty()
        u.inviteCode = store.randomToken(4).uppercase()
        u.invitedBy = inviter?.id ?: 0
        store.users[u.id] = u
        if (store.config.signupBonusCoins > 0) store.credit(u.id, store.config.signupBonusCoins, "signup", "注册奖励")
        store.addNotice(u.id, "system", "欢迎加入${store.config.appName}", "你的橘子号是 ${u.orangeId}，快去添加好友吧", null, "", 0)
        inviter?.let { store.grantInviteRewards(it) }
        obj("token" to store.issueToken(u.id), "user" to store.userView(u, u))
    }

    post("auth/login", Access.PUBLIC) {
        val u = store.findLogin(str("account").orEmpty())
        if (u == null || u.password != str("password")) fail("INVALID_CREDENTIALS", "账号或密码错误")
        obj("token" to store.issueToken(u.id), "user" to store.userView(u, u))
    }

    post("auth/refresh", Access.PUBLIC) {
        val token = Routes.bearer(ctx) ?: fail("UNAUTHORIZED", "请先登录")
        val t = store.tokens[token] ?: fail("INVALID_TOKEN", "登录已失效，请重新登录")
        val u = store.users[t.userId] ?: fail("INVALID_TOKEN", "登录已失效，请重新登录")
        if (u.deleted) fail("ACCOUNT_DELETED", "账号已注销")
        if (t.revoked) fail("UNAUTHORIZED", "登录已失效，请重新登录")
        if (t.expiresAt + store.refreshWindowMillis <= store.now()) fail("TOKEN_EXPIRED", "登录已过期，请重新登录")
        obj("token" to store.issueToken(u.id), "user" to store.userView(u, u))
    }

    post("auth/logout", Access.BANNED_OK) {
        Routes.bearer(ctx)?.let { store.tokens[it]?.revoked = true }
        null
    }

    post("auth/reset-password", Access.PUBLIC) {
        val email = str("email")?.trim()?.lowercase().orEmpty()
        val newPassword = str("newPassword").orEmpty()
        val u = store.users.values.firstOrNull { !it.deleted && it.email.equals(email, true) } ?: fail("NOT_FOUND", "该邮箱未绑定账号")
        if (newPassword.length < 6) fail("INVALID_INPUT", "密码至少 6 位")
        store.consumeEmailCode(email, str("emailCode").orEmpty())
        u.password = newPassword
        u.emailVerified = true
        store.revokeTokens(u.id)
        null
    }

    get("me", Access.BANNED_OK) { store.userView(me, me) }

    patch("me") {
        str("nickname")?.trim()?.let {
            if (it.isEmpty() || it.length > 20) fail("INVALID_INPUT", "昵称需为 1-20 个字符")
            me.nickname = it
        }
        str("avatar")?.let { me.avatar = it.trim() }
        str("signature")?.let { if (it.length > 60) fail("INVALID_INPUT", "签名最多 60 个字符"); me.signature = it }
        int("gender")?.let { if (it !in 0..2) fail("INVALID_INPUT", "性别不正确"); me.gender = it }
        str("region")?.let { me.region = it.trim() }
        str("momentCover")?.let { me.momentCover = it.trim() }
        val view = store.userView(me, me)
        store.push(me.id, "user.updated", obj("user" to view))
        view
    }

    post("me/email") {
        val email = str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL_RE.matches(email)) fail("INVALID_INPUT", "邮箱格式不正确")
        if (store.users.values.any { it.id != me.id && !it.deleted && it.email.equals(email, true) }) fail("EMAIL_TAKEN", "该邮箱已绑定其他账号")
        val code = str("code")?.trim().orEmpty()
        if (store.config.emailVerificationEnabled && code.isEmpty()) fail("INVALID_INPUT", "请输入邮箱验证码")
        if (code.isNotEmpty()) store.consumeEmailCode(email, code)
        me.email = email
        me.emailVerified = code.isNotEmpty()
        store.users[me.invitedBy]?.let { store.grantInviteRewards(it) }
        store.userView(me, me)
    }

    post("me/password") {
        if (str("oldPassword") != me.password) fail("INVALID_CREDENTIALS", "原密码错误")
        val np = str("newPassword").orEmpty()
        if (np.length < 6) fail("INVALID_INPUT", "密码至少 6 位")
        me.password = np
        null
    }

    post("me/payment-password") {
        val np = str("newPassword").orEmpty()
        if (!Regex("^\\d{6}$").matches(np)) fail("INVALID_INPUT", "支付密码需为 6 位数字")
        if (me.paymentPassword != null && str("oldPassword") != me.paymentPassword) fail("PAYMENT_PASSWORD_INVALID", "原支付密码错误")
        me.paymentPassword = np
        obj("hasPaymentPassword" to true)
    }

    get("me/privacy") { store.privacyView(me) }

    patch("me/privacy") {
        bool("blockFriendRequests")?.let { me.blockFriendRequests = it }
        val mode = str("friendAddMode")?.trim()?.ifEmpty { null }
        if (mode != null && mode !in FRIEND_MODES) fail("INVALID_INPUT", "加好友方式不正确")
        val question = str("friendQuestion")?.trim()
        val answer = str("friendAnswer")?.trim()
        val newMode = mode ?: me.friendAddMode
        if (newMode == "question" || newMode == "confirm") {
            if ((question ?: me.friendQuestion).isBlank() || (answer ?: me.friendAnswer).isBlank())
                fail("INVALID_INPUT", "请设置验证问题和答案")
        }
        question?.let { me.friendQuestion = it }
        answer?.let { me.friendAnswer = it }
        me.friendAddMode = newMode
        jobj("friendChannels")?.let { ch ->
            ch.get("group")?.takeIf { it.isJsonPrimitive }?.let { me.channelGroup = it.asBoolean }
            ch.get("qr")?.takeIf { it.isJsonPrimitive }?.let { me.channelQr = it.asBoolean }
            ch.get("card")?.takeIf { it.isJsonPrimitive }?.let { me.channelCard = it.asBoolean }
        }
        bool("showOnlineStatus")?.let { me.showOnlineStatus = it }
        str("momentVisibility")?.trim()?.ifEmpty { null }?.let {
            if (it !in MOMENT_VISIBILITY) fail("INVALID_INPUT", "朋友圈可见范围不正确")
            me.momentVisibility = it
        }
        store.privacyView(me)
    }

    delete("me") {
        if (str("password") != me.password) fail("INVALID_CREDENTIALS", "密码错误")
        store.deleteAccount(me)
        null
    }

    get("me/appeal", Access.BANNED_OK) { store.appeals[me.id]?.let { appealView(it) } }

    post("me/appeal", Access.BANNED_OK) {
        if (!me.banned) fail("FORBIDDEN", "账号状态正常，无需申诉")
        val reason = (str("reason") ?: str("content")).orEmpty().trim()
        if (reason.isEmpty()) fail("INVALID_INPUT", "请填写申诉理由")
        if (store.appeals[me.id]?.status == "pending") fail("REQUEST_EXISTS", "申诉正在处理中，请耐心等待")
        val a = Appeal(me.id, reason, "pending", "", store.now())
        store.appeals[me.id] = a
        appealView(a)
    }

    get("invite/summary") {
        store.grantInviteRewards(me)
        val invitees = store.users.values.filter { it.invitedBy == me.id && !it.deleted }
        val verified = invitees.count { it.emailVerified }
        obj("code" to me.inviteCode, "link" to "${store.origin}/invite/${me.inviteCode}", "verifiedCount" to verified,
            "pendingCount" to invitees.size - verified, "totalRewardGranted" to me.grantedInviteTiers.size,
            "rewards" to store.inviteTiers.map { t ->
                obj("id" to t.id, "threshold" to t.threshold, "rewardType" to "vip", "vipLevel" to t.vipLevel, "vipDays" to t.vipDays,
                    "enabled" to t.enabled, "granted" to (t.id in me.grantedInviteTiers),
                    "progressText" to "${minOf(verified, t.threshold)}/${t.threshold}")
            })
    }

    get("invite/records") {
        val before = qLong("before") ?: Long.MAX_VALUE
        val limit = qInt("limit", 30).coerceIn(1, 100)
        val all = store.users.values.filter { it.invitedBy == me.id && !it.deleted && it.id < before }.sortedByDescending { it.id }
        obj("records" to all.take(limit).map { u ->
            obj("id" to u.id, "user" to store.userView(u, me), "createdAt" to u.createdAt, "verified" to u.emailVerified)
        }, "hasMore" to (all.size > limit))
    }

    post("upload") {
        if (ctx.contentType()?.lowercase()?.startsWith("multipart/") != true) fail("INVALID_INPUT", "请以 multipart/form-data 上传文件")
        val file = runCatching { ctx.uploadedFile("file") }.getOrElse { fail("PAYLOAD_TOO_LARGE", "文件过大，请重新选择") }
            ?: fail("INVALID_INPUT", "缺少文件")
        val ext = file.filename().substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(8)
        val type = file.contentType()?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
            ?: MIME_BY_EXT[ext] ?: fail("UNSUPPORTED_TYPE", "文件类型不支持")
        if (!(type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/"))) fail("UNSUPPORTED_TYPE", "文件类型不支持")
        val limit = if (type.startsWith("image/")) 20L * 1024 * 1024 else StubServer.MAX_UPLOAD_BYTES
        if (file.size() > limit) fail("PAYLOAD_TOO_LARGE", "文件过大，请重新选择")
        val bytes = file.contentAndClose { it.readBytes() }
        if (bytes.isEmpty()) fail("INVALID_INPUT", "文件内容为空")
        val name = store.randomToken(12) + "." + ext.ifEmpty { EXT_BY_MIME[type] ?: "bin" }
        store.uploads[name] = Upload(name, type, bytes, me.id, store.now())
        obj("url" to "/uploads/$name")
    }
}

private val MIME_BY_EXT = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "m4a" to "audio/mp4", "aac" to "audio/aac", "mp3" to "audio/mpeg", "amr" to "audio/amr", "ogg" to "audio/ogg",
    "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp", "webm" to "video/webm",
)
private val EXT_BY_MIME = MIME_BY_EXT.entries.associate { (k, v) -> v to k }

/** Marks the account deleted, ends its sessions, drops its friendships and hands over or disbands its groups. */
fun Store.deleteAccount(u: User) {
    u.deleted = true
    tokens.values.filter { it.userId == u.id }.forEach { it.revoked = true }
    users.values.forEach { it.friends.remove(u.id) }
    u.friends.clear()
    groups.values.filter { !it.disbanded && it.members.containsKey(u.id) }.forEach { g ->
        if (g.ownerId == u.id) {
            val heir = g.members.values.firstOrNull { it.userId != u.id && it.role == "admin" }
                ?: g.members.values.firstOrNull { it.userId != u.id }
            if (heir == null) { g.disbanded = true; removeGroupMember(g, u.id); return@forEach }
            heir.role = "owner"; g.ownerId = heir.userId
        }
        removeGroupMember(g, u.id)
        pushGroup(g, "group.member.left", obj("userId" to u.id))
    }
}
