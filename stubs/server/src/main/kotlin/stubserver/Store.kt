// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// Store: every piece of state the stand-in keeps (accounts, tokens, chats, groups, wallet...), in plain
// maps guarded by the Store's own monitor. Route handlers run inside synchronized(store); the public
// members below that tests call are @Synchronized on the same monitor.
package stubserver

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId

/** An error answered as {"ok":false,"error":{"code","message"}}. */
class ApiError(val code: String, override val message: String, val status: Int = statusFor(code)) : RuntimeException(message) {
    companion object {
        fun statusFor(code: String): Int = when (code) {
            "UNAUTHORIZED", "TOKEN_EXPIRED", "INVALID_TOKEN", "ACCOUNT_DELETED" -> 401
            "ACCOUNT_BANNED", "FORBIDDEN", "CALL_FORBIDDEN", "GROUP_MEETING_FORBIDDEN" -> 403
            "NOT_FOUND", "CALL_NOT_FOUND" -> 404
            "PAYLOAD_TOO_LARGE", "STICKER_TOO_LARGE" -> 413
            "UNSUPPORTED_TYPE" -> 415
            "INTERNAL" -> 500
            else -> 400
        }
    }
}

fun fail(code: String, message: String): Nothing = throw ApiError(code, message)

class User(val id: Long, var account: String, var orangeId: String, var nickname: String, var password: String, val createdAt: Long) {
    var avatar = ""; var signature = ""; var gender = 0; var region = ""; var momentCover = ""
    var email = ""; var emailVerified = false; var paymentPassword: String? = null
    var coins = 0; var vipLevel = 0; var vipExpireAt = 0L; var pretty = false
    var banned = false; var banReason = ""; var bannedAt = 0L; var deleted = false
    var inviteCode = ""; var invitedBy = 0L; var system = false
    var blockFriendRequests = false; var friendAddMode = "anyone"; var friendQuestion = ""; var friendAnswer = ""
    var channelGroup = true; var channelQr = true; var channelCard = true
    var showOnlineStatus = true; var momentVisibility = "all"
    var lastCheckinDay = ""; var checkinStreak = 0
    /** My side of each friendship: peer id -> remark and since when. A friendship needs both sides. */
    val friends = LinkedHashMap<Long, Friendship>()
    val blocked = LinkedHashMap<Long, Long>()
    val grantedInviteTiers = HashSet<Long>()
}

data class Friendship(var remark: String, val createdAt: Long)
data class Token(val token: String, val userId: Long, val issuedAt: Long, var expiresAt: Long, var revoked: Boolean = false)
data class EmailCode(val email: String, val code: String, val purpose: String, val expiresAt: Long)
data class FriendRequest(val id: Long, val fromId: Long, val toId: Long, val message: String, var status: String, val createdAt: Long, var handledAt: Long? = null)
data class ContactGroup(val id: Long, val ownerId: Long, var name: String, val sortOrder: Int, val createdAt: Long, val memberIds: MutableList<Long> = mutableListOf())

data class ConvState(var pinned: Boolean = false, var muted: Boolean = false, var hidden: Boolean = false,
                     var clearedBefore: Long = 0, var lastRead: Long = 0)

class Conversation(val id: Long, val type: String, val groupId: Long, val createdAt: Long) {
    val members = LinkedHashMap<Long, ConvState>()
    val messages = ArrayList<Message>()
    val pins = ArrayList<Long>()
    var support = false
}

class Message(val id: Long, val convId: Long, val senderId: Long, val type: String, var content: String, val mediaUrl: String,
              val duration: Int, val clientId: String?, val createdAt: Long, val replyTo: Map<String, Any?>?) {
    var recalled = false; var recalledBy = 0L
    val deletedFor = HashSet<Long>()
}

data class GroupMember(val userId: Long, var role: String, val joinedAt: Long, var mutedUntil: Long = 0, var nickname: String = "")

class Group(val id: Long, var name: String, var ownerId: Long, val groupNo: String, val createdAt: Long, val convId: Long) {
    var avatar = ""; var notice = ""; var noticeImages: List<String> = emptyList(); var noticeUpdatedAt = 0L
    var description = ""; var groupType = "normal"; var prettyNo = ""
    var searchable = true; var allMuted = false; var hideMembers = false; var joinApproval = true
    var banned = false; var banReason = ""; var bannedAt = 0L; var disbanded = false
    val members = LinkedHashMap<Long, GroupMember>()
    val blacklist = LinkedHashMap<Long, Pair<String, Long>>()
    var meeting: Meeting? = null
    var call: Meeting? = null
}

data class JoinRequest(val id: Long, val groupId: Long, val userId: Long, val message: String, var status: String, val createdAt: Long)

class Meeting(val id: Long, val groupId: Long, val kind: String, val title: String, val starterId: Long, val startedAt: Long, val room: String) {
    var endedAt = 0L
    val muted = HashSet<Long>()
    val kicked = HashSet<Long>()
    val comments = ArrayList<MeetingComment>()
}

data class MeetingComment(val id: String, val meetingId: Long, val userId: Long, val text: String, val createdAt: Long)

data class Call(val id: Long, val convId: Long, val callerId: Long, val calleeId: Long, val kind: String, var status: String,
                val createdAt: Long, var answeredAt: Long = 0, var endedAt: Long = 0, val room: String)

class Moment(val id: Long, val userId: Long, val text: String, val images: List<String>, val createdAt: Long) {
    val likes = LinkedHashSet<Long>()
    val comments = ArrayList<MomentComment>()
}

data class MomentComment(val id: Long, val momentId: Long, val userId: Long, val text: String, val replyToUserId: Long, val createdAt: Long)
data class MomentNotice(val id: Long, val userId: Long, val type: String, val momentId: Long, val commentId: Long?, val actorId: Long,
                        val commentText: String, val createdAt: Long, var read: Boolean = false)
data class Notice(val id: Long, val userId: Long, val type: String, val title: String, val body: String, val refId: Long?,
                  val action: String, val actorId: Long, val createdAt: Long, var read: Boolean = false)
data class Sticker(val id: Long, val userId: Long, val url: String, val width: Int?, val height: Int?, val sizeBytes: Long, val createdAt: Long)
data class Favorite(val id: Long, val userId: Long, val messageId: Long, val createdAt: Long)
data class Report(val id: Long, val reporterId: Long, val targetType: String, val targetId: Long, val reason: String, val detail: String, val createdAt: Long)
data class Feedback(val id: Long, val userId: Long, val content: String, val images: List<String>, var status: String, var reply: String, val createdAt: Long, var updatedAt: Long)
data class WalletTx(val id: Long, val userId: Long, val amount: Int, val type: String, val title: String, val createdAt: Long)
data class Transfer(val id: Long, val convId: Long, val fromId: Long, val toId: Long, val amount: Int, val note: String, var status: String,
                    val createdAt: Long, val expiresAt: Long, var acceptedAt: Long? = null, var refundedAt: Long? = null, var messageId: Long = 0)
data class Claim(val userId: Long, val amount: Int, val createdAt: Long)
class RedPacket(val id: Long, val convId: Long, val senderId: Long, val kind: String, val amount: Int, val count: Int, val greeting: String,
                val targetUserId: Long, val createdAt: Long, val expiresAt: Long) {
    var remainingCoins = amount; var remainingCount = count; var status = "active"; var messageId = 0L
    val claims = ArrayList<Claim>()
}
data class PrettyItem(val id: Long, val number: String, val priceCoins: Int, val label: String, val categoryId: Long, val targetType: String,
                      var status: String = "available", var ownerUserId: Long = 0, var ownerGroupId: Long = 0)
data class PrettyCategory(val id: Long, val name: String, val sortOrder: Int)
data class VipLevel(val level: Int, val name: String, val priceCoins: Int, val durationDays: Int, val benefits: List<String>,
                    val description: String, var enabled: Boolean = true, val sortOrder: Int = level)
data class RechargeOrder(val id: Long, val userId: Long, val channel: String, val coins: Int, val amountFen: Int, val usdtAmount: String?,
                         var status: String, val outTradeNo: String, val createdAt: Long, var paidAt: Long = 0)
data class Withdrawal(val id: Long, val userId: Long, val amount: Int, val method: String, val qrUrl: String, val accountName: String,
                      val accountNo: String, var status: String, var remark: String, var reply: String, val createdAt: Long)
class Upload(val name: String, val contentType: String, val bytes: ByteArray, val ownerId: Long, val createdAt: Long)
data class Appeal(val userId: Long, val reason: String, var status: String, var reply: String, val createdAt: Long, var handledAt: Long = 0)
data class GiftOrder(val id: Long, val senderId: Long, val receiverId: Long, val giftType: String, val priceCoins: Int, val createdAt: Long)
data class InviteTier(val id: Long, val threshold: Int, val vipLevel: Int, val vipDays: Int, val enabled: Boolean = true)

/** Public settings answered by config/public and app/version; tests may change them. */
class PublicSettings {
    var appName = "橘子聊"
    var version = "1.0.0"
    var downloadUrl = ""
    var announcement = "欢迎使用橘子聊（本地测试服务）"
    var emailVerificationEnabled = false
    var emailVerificationAvailable = true
    var signupBonusCoins = 100
    var checkinRewardCoins = 10
    var groupShareMaxCount = 10
    var customerServiceEnabled = true
    var walletRechargeEnabled = true
    var walletWithdrawEnabled = true
    /** When true, starting a group meeting needs a pretty group number (GROUP_MEETING_REQUIRES_PRETTY). */
    var meetingRequiresPretty = false
    var latestVersionName = "1.0.0"
    var latestVersionCode = 1
    var latestVersionNotes = ""
    var forceUpdate = false
    var versionPublishedAt = 0L
}

class Store {
    /** The stand-in's clock (epoch ms). Tests may replace it, e.g. to pass the 2-minute recall window. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }
    /** How long an issued token stays valid. */
    @Volatile var tokenLifetimeMillis: Long = 7L * 24 * 3600 * 1000
    /** How long after its expiry an expired token may still be exchanged at auth/refresh. */
    @Volatile var refreshWindowMillis: Long = 30L * 24 * 3600 * 1000
    val config = PublicSettings()

    /** Set by StubServer: http origin ("http://127.0.0.1:port"). */
    @Volatile var origin: String = "http://127.0.0.1"
    internal var pushFn: (Long, String, Any?) -> Unit = { _, _, _ -> }
    internal var onlineFn: (Long) -> Boolean = { false }
    /** Runs a task later under the store's lock (set by StubServer). */
    internal var schedule: (Long, () -> Unit) -> Unit = { _, _ -> }

    private val random = SecureRandom()
    private val seq = HashMap<String, Long>()
    internal fun nextId(kind: String, start: Long = 1): Long {
        val v = (seq[kind] ?: (start - 1)) + 1
        seq[kind] = v
        return v
    }

    val users = LinkedHashMap<Long, User>()
    val tokens = HashMap<String, Token>()
    val emailCodes = ArrayList<EmailCode>()
    val friendRequests = LinkedHashMap<Long, FriendRequest>()
    val contactGroups = LinkedHashMap<Long, ContactGroup>()
    val conversations = LinkedHashMap<Long, Conversation>()
    val directIndex = HashMap<String, Long>()
    val messages = HashMap<Long, Message>()
    val groups = LinkedHashMap<Long, Group>()
    val joinRequests = LinkedHashMap<Long, JoinRequest>()
    val calls = LinkedHashMap<Long, Call>()
    val moments = LinkedHashMap<Long, Moment>()
    val momentNotices = ArrayList<MomentNotice>()
    val notices = ArrayList<Notice>()
    val stickers = LinkedHashMap<Long, Sticker>()
    val favorites = ArrayList<Favorite>()
    val reports = ArrayList<Report>()
    val feedbacks = ArrayList<Feedback>()
    val walletTxs = ArrayList<WalletTx>()
    val transfers = LinkedHashMap<Long, Transfer>()
    val redPackets = LinkedHashMap<Long, RedPacket>()
    val prettyItems = LinkedHashMap<Long, PrettyItem>()
    val prettyCategories = ArrayList<PrettyCategory>()
    val vipLevels = ArrayList<VipLevel>()
    val rechargeOrders = LinkedHashMap<Long, RechargeOrder>()
    val withdrawals = ArrayList<Withdrawal>()
    val uploads = HashMap<String, Upload>()
    val appeals = HashMap<Long, Appeal>()
    val giftOrders = ArrayList<GiftOrder>()
    val inviteTiers = listOf(InviteTier(1, 3, 1, 7), InviteTier(2, 10, 2, 30))
    val supportUser: User

    init {
        vipLevels += VipLevel(1, "黄金会员", 300, 30, listOf("专属标识", "好友上限 1000"), "基础会员")
        vipLevels += VipLevel(2, "铂金会员", 800, 30, listOf("专属标识", "可建超级群"), "进阶会员")
        vipLevels += VipLevel(3, "钻石会员", 2000, 30, listOf("专属标识", "可建至尊群"), "顶级会员")
        prettyCategories += PrettyCategory(1, "豹子号", 1)
        prettyCategories += PrettyCategory(2, "顺子号", 2)
        prettyCategories += PrettyCategory(3, "群靓号", 3)
        listOf("888888" to 5000, "666666" to 3000, "999999" to 3000).forEach { (n, p) ->
            val id = nextId("pretty"); prettyItems[id] = PrettyItem(id, n, p, "豹子号", 1, "user")
        }
        listOf("123456" to 1000, "234567" to 800, "345678" to 800).forEach { (n, p) ->
            val id = nextId("pretty"); prettyItems[id] = PrettyItem(id, n, p, "顺子号", 2, "user")
        }
        listOf("8888" to 2000, "6666" to 1500).forEach { (n, p) ->
            val id = nextId("pretty"); prettyItems[id] = PrettyItem(id, n, p, "群靓号", 3, "group")
        }
        supportUser = User(nextId("user", 10000), "support", "10000", "橘子客服", "", 0L).also {
            it.system = true; it.friendAddMode = "verify"; users[it.id] = it
        }
    }

    fun now(): Long = clock()

    // ------------------------------------------------------------------ test-facing members

    /** The newest unexpired email code sent to [email] (any purpose), or null. */
    @Synchronized fun emailCode(email: String): String? =
        emailCodes.lastOrNull { it.email.equals(email.trim(), true) && it.expiresAt > now() }?.code

    /** Marks a recharge order paid and credits its coins. No endpoint does this: only test code may. */
    @Synchronized fun markOrderPaid(orderId: Long): Boolean {
        val o = rechargeOrders[orderId] ?: return false
        if (o.status == "paid") return false
        o.status = "paid"; o.paidAt = now()
        credit(o.userId, o.coins, "recharge", "充值到账")
        return true
    }

    @Synchronized fun markOrderPaid(outTradeNo: String): Boolean =
        rechargeOrders.values.firstOrNull { it.outTradeNo == outTradeNo }?.let { markOrderPaid(it.id) } ?: false

    /** Bans a user: every call then answers ACCOUNT_BANNED except me, me/appeal and auth/refresh. */
    @Synchronized fun ban(userId: Long, reason: String = "违反社区规范") {
        val u = users[userId] ?: return
        u.banned = true; u.banReason = reason; u.bannedAt = now()
        push(userId, "user.updated", mapOf("user" to userView(u, u)))
    }

    @Synchronized fun unban(userId: Long) {
        val u = users[userId] ?: return
        u.banned = false; u.banReason = ""; u.bannedAt = 0
        push(userId, "user.updated", mapOf("user" to userView(u, u)))
    }

    /** Answers a ban appeal; approving it lifts the ban. */
    @Synchronized fun handleAppeal(userId: Long, approve: Boolean, reply: String = "") {
        val a = appeals[userId] ?: return
        a.status = if (approve) "approved" else "rejected"; a.reply = reply; a.handledAt = now()
        if (approve) unban(userId)
    }

    /** Expires the tokens of [userId] (or of everyone when null) now; auth/refresh still exchanges them. */
    @Synchronized fun expireTokens(userId: Long? = null) {
        val t = now() - 1
        tokens.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = t }
    }

    /** Revokes the tokens of [userId]: calls and auth/refresh then answer UNAUTHORIZED. */
    @Synchronized fun revokeTokens(userId: Long) {
        tokens.values.filter { it.userId == userId }.forEach { it.revoked = true }
    }

    @Synchronized fun userByAccount(account: String): User? = findLogin(account)

    /** Credits (or with a negative amount debits) coins outside any purchase, e.g. to fund a test wallet. */
    @Synchronized fun addCoins(userId: Long, amount: Int, title: String = "系统调整") {
        credit(userId, amount, "adjust", title)
    }

    /** Sends a system notice to one user, or to every user when [userId] is null. */
    @Synchronized fun sendSystemNotice(userId: Long?, title: String, body: String) {
        val targets = if (userId == null) users.values.filter { !it.system && !it.deleted }.map { it.id } else listOf(userId)
        targets.forEach { addNotice(it, "system", title, body, null, "", 0) }
    }

    // ------------------------------------------------------------------ helpers used by routes

    fun push(userId: Long, type: String, data: Any?) = pushFn(userId, type, data)
    fun isOnline(userId: Long) = onlineFn(userId)

    fun randomToken(bytes: Int = 24): String {
        val b = ByteArray(bytes); random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")
    fun randomInt(bound: Int): Int = random.nextInt(bound)

    fun today(): String = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    fun issueToken(userId: Long): String {
        val t = randomToken()
        tokens[t] = Token(t, userId, now(), now() + tokenLifetimeMillis)
        return t
    }

    fun user(id: Long): User = users[id]?.takeIf { !it.deleted } ?: fail("NOT_FOUND", "用户不存在")

    fun findLogin(account: String): User? {
        val a = account.trim()
        if (a.isEmpty()) return null
        return users.values.firstOrNull {
            !it.deleted && !it.system &&
                (it.account.equals(a, true) || it.orangeId == a || (it.email.isNotEmpty() && it.email.equals(a, true)))
        }
    }

    fun effectiveVip(u: User): Int = if (u.vipLevel > 0 && (u.vipExpireAt <= 0 || u.vipExpireAt > now())) u.vipLevel else 0

    fun nextOrangeId(): String {
        while (true) {
            val n = nextId("orange", 100001).toString()
            if (prettyItems.values.none { it.number == n } && users.values.none { it.orangeId == n || it.account == n }) return n
        }
    }

    fun areFriends(a: Long, b: Long): Boolean =
        users[a]?.friends?.containsKey(b) == true && users[b]?.friends?.containsKey(a) == true

    fun pendingRequest(from: Long, to: Long): FriendRequest? =
        friendRequests.values.lastOrNull { it.fromId == from && it.toId == to && it.status == "pending" }

    // ------------------------------------------------------------------ wallet

    fun credit(userId: Long, amount: Int, type: String, title: String) {
        val u = users[userId] ?: return
        u.coins += amount
        walletTxs += WalletTx(nextId("tx"), userId, amount, type, title, now())
        push(userId, "wallet.changed", mapOf("coins" to u.coins))
    }

    fun debit(u: User, amount: Int, type: String, title: String) {
        if (amount <= 0) fail("INVALID_INPUT", "金额不正确")
        if (u.coins < amount) fail("INSUFFICIENT_COINS", "橘子币不足")
        credit(u.id, -amount, type, title)
    }

    fun checkPaymentPassword(u: User, password: String?) {
        val set = u.paymentPassword ?: fail("PAYMENT_PASSWORD_NOT_SET", "请先设置支付密码")
        if (password != set) fail("PAYMENT_PASSWORD_INVALID", "支付密码错误")
    }

    // ------------------------------------------------------------------ notices

    fun addNotice(userId: Long, type: String, title: String, body: String, refId: Long?, action: String, actorId: Long): Notice {
        val n = Notice(nextId("notice"), userId, type, title, body, refId, action, actorId, now())
        notices += n
        push(userId, "notice.new", mapOf("notice" to noticeView(n)))
        return n
    }

    // ------------------------------------------------------------------ conversations and messages

    fun directConversation(a: Long, b: Long, create: Boolean = true): Conversation? {
        val key = if (a < b) "$a:$b" else "$b:$a"
        directIndex[key]?.let { return conversations[it] }
        if (!create) return null
        val c = Conversation(nextId("conv"), "direct", 0, now())
        c.members[a] = ConvState(); c.members[b] = ConvState()
        conversations[c.id] = c
        directIndex[key] = c.id
        return c
    }

    fun conversationOf(id: Long, userId: Long): Conversation {
        val c = conversations[id] ?: fail("NOT_FOUND", "会话不存在")
        if (!c.members.containsKey(userId)) fail("NOT_FOUND", "会话不存在")
        return c
    }

    fun peerOf(c: Conversation, me: Long): Long = c.members.keys.firstOrNull { it != me } ?: 0L

    fun visibleMessages(c: Conversation, userId: Long): List<Message> {
        val st = c.members[userId] ?: return emptyList()
        return c.messages.filter { it.id > st.clearedBefore && userId !in it.deletedFor }
    }

    /** Stores a message, unhides the conversation and sends message.new to every member. */
    fun postMessage(c: Conversation, senderId: Long, type: String, content: String, mediaUrl: String = "", duration: Int = 0,
                    clientId: String? = null, replyTo: Map<String, Any?>? = null): Message {
        val m = Message(nextId("msg"), c.id, senderId, type, content, mediaUrl, duration, clientId, now(), replyTo)
        c.messages += m
        messages[m.id] = m
        c.members.forEach { (uid, st) ->
            st.hidden = false
            if (uid == senderId) st.lastRead = m.id
        }
        c.members.keys.forEach { uid -> push(uid, "message.new", mapOf("message" to messageView(m, uid))) }
        return m
    }

    fun systemMessage(c: Conversation, text: String): Message = postMessage(c, 0, "system", text)

    fun cardMessage(c: Conversation, senderId: Long, card: Map<String, Any?>, clientId: String?): Message =
        postMessage(c, senderId, "text", CARD_PREFIX + gson.toJson(card), clientId = clientId)

    /** Rewrites fields of a card message and sends message.updated to the members. */
    fun updateCard(messageId: Long, changes: Map<String, Any?>) {
        val m = messages[messageId] ?: return
        if (!m.content.startsWith(CARD_PREFIX)) return
        val obj = runCatching { com.google.gson.JsonParser.parseString(m.content.removePrefix(CARD_PREFIX)).asJsonObject }.getOrNull() ?: return
        changes.forEach { (k, v) -> obj.add(k, gson.toJsonTree(v)) }
        m.content = CARD_PREFIX + gson.toJson(obj)
        val c = conversations[m.convId] ?: return
        c.members.keys.forEach { uid -> push(uid, "message.updated", mapOf("message" to messageView(m, uid))) }
    }

    // ------------------------------------------------------------------ groups

    fun group(id: Long): Group = groups[id]?.takeIf { !it.disbanded } ?: fail("NOT_FOUND", "群聊不存在或已解散")

    fun memberLimitFor(type: String): Int = when (type) { "super" -> 500; "supreme" -> 2000; else -> 200 }
    fun vipNeededFor(type: String): Int = when (type) { "super" -> 2; "supreme" -> 3; else -> 0 }

    fun effectiveMemberLimit(g: Group): Int {
        val owner = users[g.ownerId] ?: return memberLimitFor("normal")
        return if (effectiveVip(owner) >= vipNeededFor(g.groupType)) memberLimitFor(g.groupType) else memberLimitFor("normal")
    }

    fun pushGroup(g: Group, type: String, extra: Map<String, Any?> = emptyMap()) {
        val data = linkedMapOf<String, Any?>("groupId" to g.id, "group" to mapOf("id" to g.id))
        data.putAll(extra)
        g.members.keys.forEach { push(it, type, data) }
    }

    /** Adds a member to the group and its conversation; the member does not see earlier messages. */
    fun addGroupMember(g: Group, userId: Long, role: String = "member") {
        if (g.members.containsKey(userId)) return
        g.members[userId] = GroupMember(userId, role, now())
        val c = conversations[g.convId] ?: return
        c.members[userId] = ConvState(clearedBefore = c.messages.lastOrNull()?.id ?: 0, lastRead = c.messages.lastOrNull()?.id ?: 0)
    }

    fun removeGroupMember(g: Group, userId: Long) {
        g.members.remove(userId)
        conversations[g.convId]?.members?.remove(userId)
    }

    fun displayName(u: User, g: Group? = null): String =
        g?.members?.get(u.id)?.nickname?.takeIf { it.isNotBlank() } ?: u.nickname

    fun sfu(room: String, userId: Long): Map<String, Any?> = linkedMapOf(
        "enabled" to 1,
        "url" to origin.replace("http://", "ws://") + "/livekit",
        "token" to "lk_" + userId + "_" + randomToken(16),
        "room" to room,
    )

    companion object {
        const val CARD_PREFIX = "__juzi_card__:"
    }
}
