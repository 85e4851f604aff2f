/*
 * Converts network DTOs and loosely shaped Gson JSON trees into the app's domain models, with one
 * extension function per DTO type. Each function replaces nulls with empty strings or fixed
 * defaults such as "text", "direct" or "pending", and passes media paths through
 * ApiConfig.absoluteUrl. Nested DTOs are mapped by calling each other's toModel, so a
 * ConversationDto pulls in its last message, meeting and call, and a message search hit reuses the
 * message and conversation mappers. Private helpers read JsonElement fields whose shape varies and
 * fall back to false, 0 or empty lists when a value has an unexpected shape. The only shared state
 * is the single Gson instance used by meetingCommentsOf, so the mappers can be called in any
 * order.
 */
package cn.prilavik.chat.data.api

import cn.prilavik.chat.data.model.ActiveMeeting
import cn.prilavik.chat.data.model.AppVersion
import cn.prilavik.chat.data.model.AppealInfo
import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.data.model.FeedbackItem
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.FriendChannels
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftSendResult
import cn.prilavik.chat.data.model.GiftType
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.model.GroupMemberStats
import cn.prilavik.chat.data.model.GroupMentionMember
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.GroupShareResult
import cn.prilavik.chat.data.model.GroupUpgradeInfo
import cn.prilavik.chat.data.model.InvitePage
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteRewardTier
import cn.prilavik.chat.data.model.InviteSummary
import cn.prilavik.chat.data.model.LastMessage
import cn.prilavik.chat.data.model.MeetingComment
import cn.prilavik.chat.data.model.MembershipLimit
import cn.prilavik.chat.data.model.MembershipLimits
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.model.MomentNotificationPage
import cn.prilavik.chat.data.model.MomentNotificationType
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.model.PrettyCategory
import cn.prilavik.chat.data.model.PrettyIdInfo
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOptions
import cn.prilavik.chat.data.model.RechargeOrder
import cn.prilavik.chat.data.model.RedPacket
import cn.prilavik.chat.data.model.RedPacketClaim
import cn.prilavik.chat.data.model.RedPacketClaimResult
import cn.prilavik.chat.data.model.RedPacketDetail
import cn.prilavik.chat.data.model.RedPacketKind
import cn.prilavik.chat.data.model.RedPacketSendResult
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.SfuInfo
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.data.model.Transfer
import cn.prilavik.chat.data.model.TransferAcceptResult
import cn.prilavik.chat.data.model.TransferRefundResult
import cn.prilavik.chat.data.model.TransferSendResult
import cn.prilavik.chat.data.model.TransferStatus
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.VipLevelInfo
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.data.model.WithdrawRecord

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * DTO -> 模型映射。相对路径的头像/媒体地址统一经 [ApiConfig.absoluteUrl] 拼成完整地址。
 */

private val meetingCommentGson = Gson()

/** 呼叫映射: `sfu` 可能为 null,有值时原样转换透传。 */
fun CallDto.toModel(): Call = Call(
    id = id,
    conversationId = conversationId,
    callerId = callerId,
    calleeId = calleeId,
    kind = kind?.takeIf { it.isNotBlank() } ?: "voice",
    status = status?.takeIf { it.isNotBlank() } ?: "ringing",
    createdAt = createdAt,
    answeredAt = answeredAt,
    endedAt = endedAt,
    sfu = sfu?.toModel(),
)

/**
 * The enabled flag may arrive as a boolean, number or string, and toEnabledInt folds it into an
 * Int. For example, true becomes 1, "0" becomes 0, and a missing value becomes 0. url, token and
 * room default to empty strings, so callers can test them with isNotBlank instead of checking for
 * null.
 */
fun SfuDto.toModel(): SfuInfo = SfuInfo(
    enabled = enabled.toEnabledInt(),
    url = url.orEmpty(),
    token = token.orEmpty(),
    room = room.orEmpty(),
)

/**
 * Meeting variant of the SFU mapping. A block that reports enabled = 0 but still carries a
 * non-blank url and token is switched to enabled = 1, and only the flag changes in the copy. For
 * example, enabled false with both url and token present gives 1, while the same block with an
 * empty token stays 0.
 */
fun SfuDto.toMeetingModel(): SfuInfo {
    val base = toModel()
    // Only the value 0 is rewritten. Any other parsed value, such as 2, passes through unchanged.
    return if (base.enabled == 0 && base.url.isNotBlank() && base.token.isNotBlank()) {
        base.copy(enabled = 1)
    } else {
        base
    }
}

/**
 * kind is narrowed to exactly two values: "call" is kept, and anything else, including blank or
 * null, becomes "meeting".
 */
fun GroupMeetingDto.toModel(): ActiveMeeting = ActiveMeeting(
    id = id,
    kind = kind?.takeIf { it == "call" } ?: "meeting",
    title = title.orEmpty(),
    starterId = starterId,
    starterName = starterName.orEmpty(),
    startedAt = startedAt,
    room = room.orEmpty(),
    durationSeconds = durationSeconds,
    durationText = durationText.orEmpty(),
)

/** 评论者信息优先取内嵌 user,缺省时依次回落到评论自身的各个别名字段。 */
fun GroupMeetingCommentDto.toModel(): MeetingComment = MeetingComment(
    id.orEmpty(),
    user?.id ?: userId,
    user?.nickname?.takeIf { it.isNotBlank() }
        ?: nickname?.takeIf { it.isNotBlank() }
        ?: name?.takeIf { it.isNotBlank() }
        ?: groupNickname.orEmpty(),
    ApiConfig.absoluteUrl(
        user?.avatar?.takeIf { it.isNotBlank() }
            ?: avatar?.takeIf { it.isNotBlank() }
            ?: avatarUrl.orEmpty()
    ),
    text ?: content.orEmpty(),
    createdAt,
    user?.vipLevel ?: vipLevel.toEnabledInt(),
    user?.prettyId == true || pretty.toBoolValue(),
)

/**
 * 会议评论列表:可以直接是数组,或是对象下的 comments/items/list,
 * 也可以再包一层 data/result。解析失败的单条评论跳过。
 */
fun meetingCommentsOf(payload: JsonElement?): List<MeetingComment> {
    // A null payload or a JSON null returns an empty list rather than failing.
    if (payload == null || payload.isJsonNull) return emptyList()
    // Locates the array in a fixed order. A bare array is used first. Next come the comments,
    // items and list keys on the object itself, then the same three keys inside a data or result
    // object. For example, {"data":{"list":[...]}} resolves to that list, while {"items":{}} is
    // skipped because the value is not an array.
    val array: JsonArray? = when {
        payload.isJsonArray -> payload.asJsonArray
        payload.isJsonObject -> {
            val obj = payload.asJsonObject
            // firstNotNullOfOrNull keeps the key priority, so when both comments and items hold
            // arrays, comments is the one used.
            listOf("comments", "items", "list").firstNotNullOfOrNull { key ->
                obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            } ?: listOf("data", "result").firstNotNullOfOrNull { key ->
                obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.let { inner ->
                    listOf("comments", "items", "list").firstNotNullOfOrNull { innerKey ->
                        inner.get(innerKey)?.takeIf { it.isJsonArray }?.asJsonArray
                    }
                }
            }
        }
        else -> null
    }
    // Primitives, and objects that have none of the recognised keys, end here with an empty list.
    if (array == null) return emptyList()
    // Array elements that are not objects become null and are dropped by mapNotNull.
    return array.mapNotNull { element ->
        if (!element.isJsonObject) {
            null
        } else {
            // runCatching wraps both the Gson parse and toModel. A single malformed comment is
            // therefore skipped without discarding the rest of the list.
            runCatching {
                meetingCommentGson.fromJson(element, GroupMeetingCommentDto::class.java)?.toModel()
            }.getOrNull()
        }
    }
}

/** 布尔/"1"/"true"(忽略大小写)视为 true,其余为 false。 */
private fun JsonElement?.toBoolValue(): Boolean {
    // Arrays, objects, JSON null and a missing element all read as false.
    if (this == null || isJsonNull || !isJsonPrimitive) return false
    val primitive = asJsonPrimitive
    // Real JSON booleans are returned as they are. Numbers and strings go through the text check,
    // so the number 1 reads as "1" and gives true, while 2 or "yes" gives false.
    if (primitive.isBoolean) return primitive.asBoolean
    // The string is trimmed before comparison, so " TRUE " counts as true. A failed string
    // conversion becomes "", which gives false.
    val text = runCatching { primitive.asString }.getOrDefault("").trim()
    return text == "1" || text.equals("true", ignoreCase = true)
}

/** 布尔、数字或字符串形式的开关/数值统一转成 Int,无法识别时为 0。 */
private fun JsonElement?.toEnabledInt(): Int {
    // Anything that is not a primitive, including null and missing values, maps to 0.
    if (this == null || isJsonNull || !isJsonPrimitive) return 0
    val primitive = asJsonPrimitive
    return when {
        primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
        // Numbers keep their value, so a level of 3 stays 3 instead of collapsing to 1. A failed
        // conversion yields 0.
        primitive.isNumber -> runCatching { primitive.asInt }.getOrDefault(0)
        primitive.isString -> {
            val text = primitive.asString.trim()
            // Numeric strings parse to their integer after trimming, so " 2 " gives 2. Otherwise
            // only "true", in any letter case, gives 1. "false", "yes" and "1.0" all give 0.
            text.toIntOrNull() ?: if (text.equals("true", ignoreCase = true)) 1 else 0
        }
        else -> 0
    }
}

/** call 自身没带 sfu 时,用外层的 sfu 补上。 */
fun CallWrapper.toModel(): Call? {
    // A wrapper without a call maps to null, so callers must handle a missing call.
    val dto = call ?: return null
    val model = dto.toModel()
    // The call's own SFU takes priority. The wrapper-level sfu is used only when the call itself
    // had none, and it is mapped with the plain toModel rather than the meeting variant.
    return if (model.sfu == null && sfu != null) model.copy(sfu = sfu?.toModel()) else model
}

/**
 * Both media fields, avatar and momentCover, go through absoluteUrl. Nullable text fields become
 * empty strings, and the remaining fields are copied unchanged.
 */
fun UserDto.toModel(): User = User(
    id = id,
    account = account.orEmpty(),
    orangeId = orangeId.orEmpty(),
    nickname = nickname.orEmpty(),
    avatar = ApiConfig.absoluteUrl(avatar),
    signature = signature.orEmpty(),
    gender = gender,
    region = region.orEmpty(),
    createdAt = createdAt,
    isFriend = isFriend,
    requestPending = requestPending,
    coins = coins,
    vipLevel = vipLevel,
    vipExpireAt = vipExpireAt,
    prettyId = prettyId,
    email = email.orEmpty(),
    emailVerified = emailVerified,
    hasPaymentPassword = hasPaymentPassword,
    online = online,
    momentCover = ApiConfig.absoluteUrl(momentCover),
    status = status.orEmpty(),
    banReason = banReason.orEmpty(),
    bannedAt = bannedAt,
)

/**
 * The key prefixes keep client and server keys apart. For example, clientId "abc" gives "c:abc",
 * while a blank clientId with id 42 gives "s:42". With the default fallback of 0, a message that
 * has no positive conversationId ends up with conversationId 0.
 */
fun MessageDto.toModel(fallbackConversationId: Long = 0L): Message = Message(
    // 优先用 clientId 作为 key,没有时退回 "s:<id>"。
    localKey = if (!clientId.isNullOrBlank()) "c:$clientId" else "s:$id",
    id = id,
    // 优先用消息自带 conversationId,缺省(<= 0)时用调用方给的 fallback。
    conversationId = conversationId.takeIf { it > 0L } ?: fallbackConversationId,
    senderId = senderId,
    senderName = sender?.nickname.orEmpty(),
    senderAvatar = ApiConfig.absoluteUrl(sender?.avatar),
    type = type.orEmpty().ifBlank { "text" },
    content = content.orEmpty(),
    mediaUrl = ApiConfig.absoluteUrl(mediaUrl),
    duration = duration,
    canRecallByServer = canRecall,
    clientId = clientId.orEmpty(),
    createdAt = createdAt,
    recalled = recalled,
    recalledBy = recalledBy,
    senderVipLevel = senderVipLevel,
    senderPretty = senderPretty,
    senderOrangeId = senderOrangeId.orEmpty(),
    senderOnline = senderOnline,
    // 消息级优先,缺省回落到内嵌 sender 上的群昵称。
    senderGroupNickname = senderGroupNickname?.takeIf { it.isNotBlank() }
        ?: sender?.groupNickname.orEmpty(),
    senderGroupRole = senderGroupRole.orEmpty(),
    replyTo = replyTo?.let {
        // The reply preview carries the referenced message's id and sender. A blank type falls
        // back to "text", the same as for the message itself.
        ReplyTo(
            messageId = it.messageId,
            senderId = it.senderId,
            senderName = it.senderName.orEmpty(),
            type = it.type.orEmpty().ifBlank { "text" },
            preview = it.preview.orEmpty(),
        )
    },
)

/**
 * A missing width or height becomes 0, so consumers see 0 rather than null for an unknown size.
 */
fun StickerDto.toModel(): Sticker = Sticker(
    id = id,
    url = ApiConfig.absoluteUrl(url),
    width = width ?: 0,
    height = height ?: 0,
    sizeBytes = sizeBytes,
    createdAt = createdAt,
)

/**
 * A null sticker list becomes an empty list.
 */
fun StickerListData.toModel(): List<Sticker> = stickers.orEmpty().map { it.toModel() }

/**
 * A hit without a message returns null, so the caller can drop it.
 */
fun MessageSearchHitDto.toModel(): MessageSearchHit? {
    val messageDto = message ?: return null
    // 命中项的会话 id 作为消息缺省 conversationId 的兜底
    val messageModel = messageDto.toModel(fallbackConversationId = conversation?.id ?: 0L)
    val convoModel = conversation?.toModel()
    // conversationId is the conversation's own id when it is positive, otherwise the message's
    // resolved id. For example, if the conversation is absent and the message carries 7, the
    // result is 7. When the conversation is absent, the type falls back to "direct" and the title
    // and avatar to empty strings.
    return MessageSearchHit(
        message = messageModel,
        conversationId = convoModel?.id?.takeIf { it > 0L } ?: messageModel.conversationId,
        conversationTitle = convoModel?.title.orEmpty(),
        conversationType = convoModel?.type.orEmpty().ifBlank { "direct" },
        conversationAvatar = convoModel?.avatar.orEmpty(),
    )
}

/**
 * Mirrors the message defaults: a blank type becomes "text" and nullable text fields become empty
 * strings.
 */
fun LastMessageDto.toModel(): LastMessage = LastMessage(
    type = type.orEmpty().ifBlank { "text" },
    content = content.orEmpty(),
    senderId = senderId,
    createdAt = createdAt,
    senderName = senderName.orEmpty(),
    senderVipLevel = senderVipLevel,
    senderPretty = senderPretty,
    recalled = recalled,
)

fun ConversationDto.toModel(): Conversation {
    // The pretty flag uses groupHasPretty when it is present, otherwise groupPretty, and is then
    // ORed with a non-blank groupPrettyId. For example, groupHasPretty false with groupPrettyId
    // "888" still gives true.
    val normalizedGroupPretty = (groupHasPretty ?: groupPretty) || !groupPrettyId.isNullOrBlank()
    // atMe is true when the server flags it or when mentionedCount is above 0. The nested meeting
    // and call go through their own mappers, so the meeting kind is normalised here as well.
    return Conversation(
        id = id,
        type = type.orEmpty().ifBlank { "direct" },
        title = title.orEmpty(),
        avatar = ApiConfig.absoluteUrl(avatar),
        peerId = peerId,
        groupId = groupId,
        memberCount = memberCount,
        lastMessage = lastMessage?.toModel(),
        unreadCount = unreadCount,
        mentionedCount = mentionedCount,
        atMe = atMe || mentionedCount > 0,
        pinned = pinned,
        muted = muted,
        updatedAt = updatedAt,
        peerVipLevel = peerVipLevel,
        peerVipExpireAt = peerVipExpireAt,
        peerPretty = peerPretty,
        groupVipLevel = groupVipLevel,
        groupVipExpireAt = groupVipExpireAt,
        groupPretty = normalizedGroupPretty,
        groupPrettyId = groupPrettyId.orEmpty(),
        groupNo = groupNo.orEmpty(),
        peerOrangeId = peerOrangeId.orEmpty(),
        peerOnline = peerOnline,
        myRole = myRole.orEmpty(),
        groupOwnerId = groupOwnerId,
        allMuted = allMuted,
        activeMeeting = activeMeeting?.toModel(),
        activeCall = activeCall?.toModel(),
    )
}

/**
 * enabled != false treats a missing flag as enabled. Only an explicit false disables a level.
 */
fun VipLevelDto.toModel(): VipLevelInfo = VipLevelInfo(
    level = level,
    name = name.orEmpty(),
    priceCoins = priceCoins,
    durationDays = durationDays,
    benefits = benefits.orEmpty(),
    description = description.orEmpty(),
    enabled = enabled != false,
    sortOrder = sortOrder,
)

/**
 * A blank or missing status is reported as "available".
 */
fun PrettyIdDto.toModel(): PrettyIdInfo = PrettyIdInfo(
    orangeId = orangeId.orEmpty(),
    number = number.orEmpty(),
    priceCoins = priceCoins,
    label = label.orEmpty(),
    title = title.orEmpty(),
    categoryId = categoryId,
    categoryName = categoryName.orEmpty(),
    targetType = targetType.orEmpty(),
    status = status.orEmpty().ifBlank { "available" },
)

/**
 * A blank appName falls back to a built-in name, and downloadUrl and announcement are trimmed.
 * groupShareMaxCount is clamped into 1..50, so 0 becomes 1 and 200 becomes 50. The membership
 * limits are parsed from raw JSON by toMembershipLimits.
 */
fun PublicConfigDto.toModel() = PublicConfig(
    appName = appName.orEmpty().ifBlank { "橘子聊" },
    version = version.orEmpty(),
    downloadUrl = downloadUrl.orEmpty().trim(),
    announcement = announcement.orEmpty().trim(),
    emailVerificationEnabled = emailVerificationEnabled,
    emailVerificationAvailable = emailVerificationAvailable,
    signupBonusCoins = signupBonusCoins,
    checkinRewardCoins = checkinRewardCoins,
    vipLevels = vipLevels.orEmpty().map { it.toModel() },
    prettyIds = prettyIds.orEmpty().map { it.toModel() },
    membershipLimits = membershipLimits.toMembershipLimits(),
    groupShareMaxCount = groupShareMaxCount.coerceIn(1, 50),
    customerServiceEnabled = customerServiceEnabled,
    walletRechargeEnabled = walletRechargeEnabled,
    walletWithdrawEnabled = walletWithdrawEnabled,
)

/**
 * Accepts several shapes: an array of limit objects, an object holding a levels array, a wrapper
 * under membershipLimits or limits, or a map keyed by level numbers. Results go into a
 * LinkedHashMap keyed by level. A later entry with the same level replaces the earlier one's
 * value, but the entry keeps its original position.
 */
private fun JsonElement?.toMembershipLimits(): MembershipLimits {
    if (this == null || isJsonNull) return MembershipLimits()
    val map = linkedMapOf<Int, MembershipLimit>()
    // The level comes from the object's own "level" field when it is readable, otherwise from
    // defaultLevel. Each missing or unreadable limit becomes 0.
    fun add(defaultLevel: Int, obj: JsonObject) {
        val level = obj.intValue("level") ?: defaultLevel
        map[level] = MembershipLimit(
            level = level,
            friendLimit = obj.intValue("friendLimit") ?: 0,
            normalGroupCount = obj.intValue("normalGroupCount") ?: 0,
            normalGroupMemberLimit = obj.intValue("normalGroupMemberLimit") ?: 0,
            superGroupCount = obj.intValue("superGroupCount") ?: 0,
            superGroupMemberLimit = obj.intValue("superGroupMemberLimit") ?: 0,
            supremeGroupCount = obj.intValue("supremeGroupCount") ?: 0,
            supremeGroupMemberLimit = obj.intValue("supremeGroupMemberLimit") ?: 0,
        )
    }
    // Recursive, so the wrappers may nest. For example, {"limits":{"levels":[...]}} is unwrapped
    // twice before any entries are added.
    fun collect(element: JsonElement?) {
        if (element == null || element.isJsonNull) return
        // Array items use -1 as the default level. Several array objects without a "level" field
        // therefore overwrite one another under key -1.
        if (element.isJsonArray) {
            element.asJsonArray.forEach { item ->
                if (item.isJsonObject) add(-1, item.asJsonObject)
            }
            return
        }
        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        // A levels array takes precedence over every other key on the same object.
        if (obj.has("levels") && obj.get("levels").isJsonArray) {
            collect(obj.get("levels"))
            return
        }
        // membershipLimits is checked before limits, and a key whose value is JSON null is
        // ignored.
        val key = listOf("membershipLimits", "limits").firstOrNull { obj.has(it) && !obj.get(it).isJsonNull }
        if (key != null) {
            collect(obj.get(key))
            return
        }
        // As a last resort, the object is read as a map from level strings to limit objects, such
        // as {"1":{...},"2":{...}}. Keys that are not integers are ignored, and so are values that
        // are not objects. A "level" field inside a value still overrides its key.
        obj.entrySet().forEach { (k, v) ->
            if (v.isJsonObject) {
                k.toIntOrNull()?.let { add(it, v.asJsonObject) }
            } else if (v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                // 纯数字值不参与映射
            }
        }
    }
    // When nothing matches, the result is a MembershipLimits built from an empty map.
    collect(this)
    return MembershipLimits(map)
}

/**
 * Returns null for a missing key, JSON null, or any value that cannot convert. For example, "abc"
 * or a nested object gives null, which lets each caller supply its own default.
 */
private fun JsonObject.intValue(key: String): Int? =
    runCatching { get(key)?.takeIf { !it.isJsonNull }?.asInt }.getOrNull()

fun PrettyCategoryDto.toModel() = PrettyCategory(
    id = id,
    name = name.orEmpty(),
    count = count,
    sortOrder = sortOrder,
)

/**
 * Nullable type and title become empty strings, and the other fields are copied unchanged.
 */
fun WalletTxDto.toModel() = WalletTransaction(
    id = id,
    amount = amount,
    type = type.orEmpty(),
    title = title.orEmpty(),
    createdAt = createdAt,
)

/**
 * A null transaction list becomes an empty list.
 */
fun WalletData.toModel() = WalletInfo(
    coins = coins,
    transactions = transactions.orEmpty().map { it.toModel() },
)

fun WalletTransactionsData.toModel() = WalletTxPage(
    transactions = transactions.orEmpty().map { it.toModel() },
    total = total,
    hasMore = hasMore,
)

/**
 * remark falls back to reply when remark is blank or missing.
 */
fun WithdrawRecordDto.toModel() = WithdrawRecord(
    id = id,
    amount = amount,
    method = method.orEmpty(),
    status = status.orEmpty(),
    remark = remark.orEmpty().ifBlank { reply.orEmpty() },
    accountName = accountName.orEmpty(),
    accountNo = accountNo.orEmpty(),
    createdAt = createdAt,
)

/**
 * Takes the first list that is not null among withdrawals, records, items and list. An empty
 * withdrawals list therefore wins over a populated records list.
 */
fun WithdrawalsData.toModel() =
    (withdrawals ?: records ?: items ?: list).orEmpty().map { it.toModel() }

/**
 * Negative fen limits are clamped to 0. A missing channels block turns off alipay, wechat and
 * usdt, and usdtAddress is trimmed.
 */
fun RechargeOptionsDto.toModel() = RechargeOptions(
    enabled = enabled,
    coinRate = coinRate,
    minFen = minFen.coerceAtLeast(0),
    maxFen = maxFen.coerceAtLeast(0),
    alipay = channels?.alipay == true,
    wechat = channels?.wechat == true,
    usdt = channels?.usdt == true,
    usdtAddress = usdtAddress.orEmpty().trim(),
    usdtRate = usdtRate,
)

/**
 * usdtAmount arrives as a string and is parsed to a Double. A missing or unparsable value becomes
 * 0.0.
 */
fun RechargeOrderDto.toModel() = RechargeOrder(
    id = id,
    channel = channel.orEmpty(),
    coins = coins,
    amountFen = amountFen,
    usdtAmount = usdtAmount?.toDoubleOrNull() ?: 0.0,
    status = status.orEmpty(),
    outTradeNo = outTradeNo.orEmpty(),
    createdAt = createdAt,
    paidAt = paidAt,
)

/**
 * Without an order object, a default RechargeOrder is built, and only its usdtAmount is filled
 * from the top-level field. The same parsed amount also fills the result's own usdtAmount.
 */
fun RechargeCreateData.toModel() = RechargeCreateResult(
    order = order?.toModel() ?: RechargeOrder(usdtAmount = usdtAmount?.toDoubleOrNull() ?: 0.0),
    payUrl = payUrl.orEmpty().trim(),
    qrCode = qrCode.orEmpty().trim(),
    usdtAddress = usdtAddress.orEmpty().trim(),
    usdtAmount = usdtAmount?.toDoubleOrNull() ?: 0.0,
)

/**
 * Uses the same first-non-null rule as the withdrawals list, here across orders, records, items
 * and list.
 */
fun RechargeOrdersData.toModel() =
    (orders ?: records ?: items ?: list).orEmpty().map { it.toModel() }

/**
 * The images field may be a comma string, a string array or an array of objects, and toStringList
 * reads it. reply falls back from reply to adminReply to remark. The time is createdAt when
 * positive, else updatedAt when positive, else handledAt, even if that is 0.
 */
fun FeedbackDto.toModel() = FeedbackItem(
    id = id,
    content = content.orEmpty(),
    images = images.toStringList("url", "image", "path"),
    status = status.orEmpty(),
    reply = reply.orEmpty().ifBlank { adminReply.orEmpty() }.ifBlank { remark.orEmpty() },
    createdAt = if (createdAt > 0) createdAt else if (updatedAt > 0) updatedAt else handledAt,
)

/**
 * Takes the first list that is not null among feedbacks, items and list.
 */
fun FeedbackListData.toModel() =
    (feedbacks ?: items ?: list).orEmpty().map { it.toModel() }

/**
 * Three shapes are supported. A string such as "a.png, b.png" is split on commas and trimmed into
 * ["a.png","b.png"]. A string array keeps its non-blank entries. An object array takes, from each
 * object, the first objectKeys value that is a non-blank primitive. Results are returned as found,
 * without absoluteUrl.
 */
private fun JsonElement?.toStringList(vararg objectKeys: String): List<String> {
    if (this == null || isJsonNull) return emptyList()
    // Any primitive is split through asString, so a bare number 5 becomes ["5"].
    if (isJsonPrimitive) return asString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    if (!isJsonArray) return emptyList()
    return asJsonArray.mapNotNull { element ->
        when {
            element.isJsonPrimitive -> element.asString.takeIf { it.isNotBlank() }
            // Key order follows the vararg, so for the feedback images "url" wins over "image" and
            // "path". Objects where no key matches are dropped.
            element.isJsonObject -> objectKeys.firstNotNullOfOrNull { key ->
                runCatching {
                    element.asJsonObject.get(key)
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asString
                }.getOrNull()?.takeIf { it.isNotBlank() }
            }
            else -> null
        }
    }
}

/**
 * A favourite without a message maps to null. The message is mapped with the default fallback
 * conversation id of 0.
 */
fun FavoriteDto.toModel(): FavoriteItem? = message?.let {
    FavoriteItem(
        id = id,
        message = it.toModel(),
        conversationTitle = conversationTitle.orEmpty(),
        conversationType = conversationType.orEmpty().ifBlank { "direct" },
        createdAt = createdAt,
    )
}

fun InviteRewardDto.toModel() = InviteRewardTier(
    id = id,
    threshold = threshold,
    rewardType = rewardType.orEmpty(),
    vipLevel = vipLevel,
    vipDays = vipDays,
    prettyNumber = prettyNumber.orEmpty(),
    enabled = enabled,
    granted = granted,
    progressText = progressText.orEmpty(),
)

/**
 * Reward tiers that are both disabled and not yet granted are hidden. A granted tier stays visible
 * even if it has since been disabled.
 */
fun InviteSummaryDto.toModel() = InviteSummary(
    code = code.orEmpty(),
    link = link.orEmpty(),
    verifiedCount = verifiedCount,
    pendingCount = pendingCount,
    totalRewardGranted = totalRewardGranted,
    rewards = rewards.orEmpty().map { it.toModel() }
        .filter { it.enabled || it.granted },
)

/**
 * A record without a user maps to null, and mapNotNull in the page mapper drops it.
 */
fun InviteRecordDto.toModel() = user?.let {
    InviteRecord(id = id, user = it.toModel(), createdAt = createdAt, verified = verified)
}

fun InviteRecordsData.toModel() = InvitePage(
    records = records.orEmpty().mapNotNull { it.toModel() },
    hasMore = hasMore,
)

/**
 * Each group-level field is preferred, and the plain field is used only when it is null. For
 * example, groupPretty null with isPretty false and prettyId "666" gives false, because the
 * explicit isPretty is reached before the prettyId check.
 */
fun GroupDto.toModel(): Group {
    // 优先用 groupPretty/groupVipLevel/groupVipExpireAt/groupPrettyId,
    // 缺省时回落到 isPretty/vipLevel/vipExpireAt/prettyId。
    val prettyFlag = groupPretty ?: isPretty ?: !prettyId.isNullOrBlank()
    // Blank notice images are removed before absoluteUrl is applied. A blank groupType becomes
    // "normal". A blank groupPrettyId falls back to prettyId.
    return Group(
        id = id,
        name = name.orEmpty(),
        avatar = ApiConfig.absoluteUrl(avatar),
        ownerId = ownerId,
        notice = notice.orEmpty(),
        noticeImages = noticeImages.orEmpty().filter { it.isNotBlank() }.map { ApiConfig.absoluteUrl(it) },
        noticeUpdatedAt = noticeUpdatedAt,
        description = description.orEmpty(),
        groupType = groupType.orEmpty().ifBlank { "normal" },
        memberLimit = memberLimit,
        memberCount = memberCount,
        createdAt = createdAt,
        groupVipLevel = groupVipLevel ?: vipLevel,
        groupVipExpireAt = groupVipExpireAt ?: vipExpireAt,
        groupPretty = prettyFlag,
        groupPrettyId = groupPrettyId?.takeIf { it.isNotBlank() } ?: prettyId.orEmpty(),
        groupNo = groupNo.orEmpty(),
        searchable = searchable,
        allMuted = allMuted,
        joinApproval = joinApproval,
        upgradeInfo = upgradeInfo?.toModel(),
        hideMembers = hideMembers,
        banned = banned,
        banReason = banReason.orEmpty(),
        bannedAt = bannedAt,
        ownerVipExpired = ownerVipExpired,
        ownerVipLevel = ownerVipLevel,
        effectiveMemberLimit = effectiveMemberLimit,
        memberLimitExceeded = memberLimitExceeded,
        ownerRenewRequired = ownerRenewRequired,
    )
}

fun GroupUpgradeInfoDto.toModel() = GroupUpgradeInfo(
    canUpgrade = canUpgrade,
    targetType = targetType.orEmpty(),
    targetMemberLimit = targetMemberLimit,
    reason = reason.orEmpty(),
)

fun MemberStatsDto.toModel() = GroupMemberStats(
    activeCount = activeCount,
    female = female,
    male = male,
    unknown = unknown,
    // regions 兼容字符串数组、`[{name,count}]` 对象数组和 `{地区: 人数}` 映射,
    // 统一压成 "名称 人数" 字符串;解析失败时为空列表。
    regions = runCatching<List<String>> {
        // The whole conversion sits inside one runCatching. A single unreadable entry therefore
        // empties the entire regions list rather than just skipping that entry.
        val raw = regions
        when {
            raw == null -> emptyList()
            raw.isJsonArray -> raw.asJsonArray.mapNotNull { el ->
                when {
                    el.isJsonPrimitive -> el.asString.takeIf { it.isNotBlank() }
                    el.isJsonObject -> {
                        val obj = el.asJsonObject
                        // The "region" key is tried only when "name" is absent or JSON null. A
                        // blank "name" is not replaced, so {"name":"","region":"A"} is dropped.
                        val name = obj.get("name")?.takeIf { !it.isJsonNull }?.asString
                            ?: obj.get("region")?.takeIf { !it.isJsonNull }?.asString
                        // A count that cannot convert to an Int throws here, and the enclosing
                        // runCatching turns the whole list into an empty list.
                        val count = obj.get("count")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                        name?.takeIf { it.isNotBlank() }?.let { n ->
                            if (count > 0) "$n $count" else n
                        }
                    }
                    else -> null
                }
            }
            // In map form, each entry becomes "region count", so {"A":12} gives "A 12". A count
            // that cannot be read, or one that is 0 or below, leaves only the region name.
            raw.isJsonObject -> raw.asJsonObject.entrySet().map { (region, value) ->
                val count = runCatching { value.asInt }.getOrDefault(0)
                if (count > 0) "$region $count" else region
            }
            else -> emptyList()
        }
    }.getOrDefault(emptyList())
        .filter { it.isNotBlank() },
)

/**
 * A member without an embedded user maps to null.
 */
fun GroupMemberDto.toModel(): GroupMember? = user?.let {
    // 优先用显式 role,缺省才按 isAdmin 推断。
    val r = role.orEmpty().ifBlank { if (isAdmin) "admin" else "member" }
    // isAdmin is set when either the flag or the derived role says admin. A role such as "owner"
    // with the flag false leaves isAdmin false.
    GroupMember(
        user = it.toModel(),
        role = r,
        isAdmin = isAdmin || r == "admin",
        joinedAt = joinedAt,
        mutedUntil = mutedUntil,
        // 成员级优先,缺省回落到内嵌 user 上的群昵称
        groupNickname = groupNickname?.takeIf { s -> s.isNotBlank() } ?: it.groupNickname.orEmpty(),
    )
}

/**
 * A blank role defaults to "member".
 */
fun MentionCandidateDto.toModel(): GroupMentionMember = GroupMentionMember(
    id = id,
    nickname = nickname.orEmpty(),
    avatar = ApiConfig.absoluteUrl(avatar),
    orangeId = orangeId.orEmpty(),
    prettyId = prettyId,
    vipLevel = vipLevel,
    role = role.orEmpty().ifBlank { "member" },
    groupNickname = groupNickname.orEmpty(),
)

fun GroupSearchItemDto.toModel() = GroupSearchInfo(
    id = id,
    name = name.orEmpty(),
    prettyId = prettyId.orEmpty(),
    memberCount = memberCount,
    isMember = isMember,
    requestPending = requestPending,
    searchable = searchable,
    banned = banned,
    banReason = banReason.orEmpty(),
    ownerVipExpired = ownerVipExpired,
    effectiveMemberLimit = effectiveMemberLimit,
    memberLimitExceeded = memberLimitExceeded,
    joinApproval = joinApproval,
)

/**
 * The entry's own userId is used when it is positive, then the embedded user's id, then 0. A
 * missing user becomes an empty User().
 */
fun GroupBlacklistEntryDto.toModel() = GroupBlacklistEntry(
    userId = userId.takeIf { it > 0 } ?: user?.id ?: 0L,
    user = user?.toModel() ?: User(),
    reason = reason.orEmpty(),
    createdAt = createdAt,
)

/**
 * A blank status defaults to "pending", and a missing user becomes an empty User().
 */
fun GroupJoinRequestDto.toModel() = GroupJoinRequest(
    id = id,
    groupId = groupId,
    user = user?.toModel() ?: User(),
    message = message.orEmpty(),
    status = status.orEmpty().ifBlank { "pending" },
    createdAt = createdAt,
)

/**
 * The name is trimmed, and only positive member ids are kept, so 0 and negative ids are dropped.
 */
fun ContactGroupDto.toModel(): ContactGroup = ContactGroup(
    id = id,
    name = name.orEmpty().trim(),
    sortOrder = sortOrder,
    createdAt = createdAt,
    memberIds = memberIds.orEmpty().filter { it > 0 },
)

/** 好友列表项展开为 [Friend](在 [User] 基础上附带备注与创建时间) */
fun FriendItemDto.toModel(): Friend? = user?.let { Friend(it.toModel(), remark.orEmpty(), createdAt) }

/**
 * A missing sender or recipient becomes an empty User() rather than null. A blank status defaults
 * to "pending".
 */
fun RequestDto.toModel(): FriendRequest = FriendRequest(
    id = id,
    fromUser = fromUser?.toModel() ?: User(),
    toUser = toUser?.toModel() ?: User(),
    message = message.orEmpty(),
    status = status.orEmpty().ifBlank { "pending" },
    createdAt = createdAt,
    handledAt = handledAt,
)

/**
 * Builds a partial User from the sender fields. Every other User field keeps its constructor
 * default.
 */
fun SenderDto.toModel(): User = User(
    id = id,
    orangeId = orangeId.orEmpty(),
    nickname = nickname.orEmpty(),
    avatar = ApiConfig.absoluteUrl(avatar),
    vipLevel = vipLevel,
    prettyId = prettyId,
)

/**
 * A blank type defaults to "system". read maps to isRead, and actor stays null when it is absent.
 */
fun NoticeDto.toModel(): Notice = Notice(
    id = id,
    type = type.orEmpty().ifBlank { "system" },
    title = title.orEmpty(),
    body = body.orEmpty(),
    refId = refId,
    isRead = read,
    createdAt = createdAt,
    action = action.orEmpty(),
    actor = actor?.toModel(),
)

/**
 * A missing author becomes an empty User(), while replyToUser stays null when there is no reply
 * target.
 */
fun CommentDto.toModel(): MomentComment = MomentComment(
    id = id,
    user = user?.toModel() ?: User(),
    text = text.orEmpty(),
    replyToUser = replyToUser?.toModel(),
    createdAt = createdAt,
)

/**
 * Each image is converted with absoluteUrl first, and the blank check applies to the converted
 * URL.
 */
fun MomentDto.toModel(): Moment = Moment(
    id = id,
    user = user?.toModel() ?: User(),
    text = text.orEmpty(),
    images = images.orEmpty().map { ApiConfig.absoluteUrl(it) }.filter { it.isNotBlank() },
    likeCount = likeCount,
    liked = liked,
    comments = comments.orEmpty().map { it.toModel() },
    createdAt = createdAt,
)

/**
 * prettyId is stored under the field pretty. The avatar is made absolute.
 */
fun RedPacketClaimDto.toModel(): RedPacketClaim = RedPacketClaim(
    userId = userId,
    nickname = nickname.orEmpty(),
    avatar = ApiConfig.absoluteUrl(avatar),
    amount = amount,
    vipLevel = vipLevel,
    pretty = prettyId,
    orangeId = orangeId.orEmpty(),
    createdAt = createdAt,
)

/**
 * kind goes through RedPacketKind.from. A blank status defaults to "active". Each claim is mapped
 * with the claim mapper.
 */
fun RedPacketDto.toModel(): RedPacket = RedPacket(
    id = id,
    kind = RedPacketKind.from(kind),
    amount = amount,
    count = count,
    remainingCoins = remainingCoins,
    remainingCount = remainingCount,
    greeting = greeting.orEmpty(),
    status = status.orEmpty().ifBlank { "active" },
    amountHidden = amountHidden,
    senderId = senderId,
    senderName = senderName.orEmpty(),
    senderAvatar = ApiConfig.absoluteUrl(senderAvatar),
    senderVipLevel = senderVipLevel,
    senderPretty = senderPretty,
    senderOrangeId = senderOrangeId.orEmpty(),
    targetUserId = targetUserId,
    expiresAt = expiresAt,
    claims = claims.orEmpty().map { it.toModel() },
)

fun RedPacketDetailData.toModel(): RedPacketDetail? {
    // A detail without a red packet returns null.
    val packet = redPacket?.toModel() ?: return null
    // claimed and claimAmount are written both to the detail and to a copy of the packet, so
    // either object carries the caller's claim state.
    return RedPacketDetail(
        redPacket = packet.copy(claimed = claimed, claimAmount = claimAmount),
        claimed = claimed,
        claimAmount = claimAmount,
    )
}

/**
 * message stays null when the response omits it.
 */
fun RedPacketSendData.toResult(): RedPacketSendResult = RedPacketSendResult(
    message = message?.toModel(),
    redPacketId = redPacketId,
    coins = coins,
)

fun RedPacketClaimData.toResult(): RedPacketClaimResult = RedPacketClaimResult(
    amount = amount,
    redPacket = redPacket?.toModel(),
    coins = coins,
)

/**
 * status goes through TransferStatus.from. Null acceptedAt and refundedAt become 0, and both
 * avatars are made absolute.
 */
fun TransferDto.toModel(): Transfer = Transfer(
    id = id,
    amount = amount,
    note = note.orEmpty(),
    status = TransferStatus.from(status),
    fromUserId = fromUserId,
    toUserId = toUserId,
    toName = toName.orEmpty(),
    senderId = senderId,
    senderName = senderName.orEmpty(),
    senderAvatar = ApiConfig.absoluteUrl(senderAvatar),
    receiverId = receiverId,
    receiverName = receiverName.orEmpty(),
    receiverAvatar = ApiConfig.absoluteUrl(receiverAvatar),
    conversationId = conversationId,
    expiresAt = expiresAt,
    acceptedAt = acceptedAt ?: 0L,
    refundedAt = refundedAt ?: 0L,
    createdAt = createdAt,
)

/**
 * message stays null when the response omits it.
 */
fun TransferSendData.toResult(): TransferSendResult = TransferSendResult(
    message = message?.toModel(),
    transferId = transferId,
    coins = coins,
)

/**
 * transfer stays null when the response omits it.
 */
fun TransferAcceptData.toResult(): TransferAcceptResult = TransferAcceptResult(
    transfer = transfer?.toModel(),
    coins = coins,
)

/**
 * transfer stays null when the response omits it.
 */
fun TransferRefundData.toResult(): TransferRefundResult = TransferRefundResult(
    transfer = transfer?.toModel(),
    coins = coins,
)

/**
 * Builds one flat catalog from two sources. The number falls back to orangeId. The pretty-ID name
 * falls back from title to label to a built-in label, so a blank title with a null label gets the
 * built-in one. VIP names fall back to a built-in name.
 */
fun GiftCatalogData.toModels(): List<GiftCatalogItem> {
    val pretty = prettyIds.orEmpty().map { dto ->
        GiftCatalogItem(
            giftType = GiftType.PRETTY_ID,
            prettyIdNumber = dto.number?.takeIf { it.isNotBlank() } ?: dto.orangeId.orEmpty(),
            prettyIdId = dto.id,
            name = dto.title?.takeIf { it.isNotBlank() } ?: dto.label?.takeIf { it.isNotBlank() }.orEmpty().ifBlank { "靓号" },
            priceCoins = dto.priceCoins,
        )
    }
    val vips = vipLevels.orEmpty().map { dto ->
        GiftCatalogItem(
            giftType = GiftType.VIP,
            vipLevel = dto.level,
            name = dto.name?.takeIf { it.isNotBlank() } ?: "会员",
            priceCoins = dto.priceCoins,
            durationDays = dto.durationDays,
        )
    }
    // Pretty-ID items always come before VIP items, each group in its source order.
    return pretty + vips
}

/**
 * message and receiver are optional. receiver is mapped as a User.
 */
fun GiftSendData.toResult(): GiftSendResult = GiftSendResult(
    message = message?.toModel(),
    giftOrderId = giftOrderId,
    coins = coins,
    receiver = receiver?.toModel(),
)

/**
 * A null failed list becomes an empty list.
 */
fun GroupShareData.toModel(): GroupShareResult = GroupShareResult(
    sent = sent,
    failed = failed.orEmpty(),
)

/** 黑名单接口的 `{blocked:[...]}` 展开为用户列表 */
fun BlockedUsersData.toModels(): List<User> = blocked.orEmpty().map { it.toModel() }

/**
 * type goes through MomentNotificationType.from. A missing actor becomes an empty User(), and
 * momentImage is made absolute.
 */
fun MomentNotificationDto.toModel(): MomentNotification = MomentNotification(
    id = id,
    type = MomentNotificationType.from(type),
    momentId = momentId,
    commentId = commentId,
    read = read,
    createdAt = createdAt,
    actor = actor?.toModel() ?: User(),
    momentText = momentText.orEmpty(),
    momentImage = ApiConfig.absoluteUrl(momentImage),
    commentText = commentText.orEmpty(),
)

/**
 * A null notifications list becomes an empty list.
 */
fun MomentNotificationsData.toModel(): MomentNotificationPage = MomentNotificationPage(
    notifications = notifications.orEmpty().map { it.toModel() },
    hasMore = hasMore,
    unreadCount = unreadCount,
)

/**
 * A blank friendAddMode defaults to "anyone", and a blank momentVisibility defaults to "all".
 */
fun PrivacyData.toModel(): PrivacySettings = PrivacySettings(
    blockFriendRequests = blockFriendRequests,
    friendAddMode = friendAddMode.orEmpty().ifBlank { "anyone" },
    friendQuestion = friendQuestion.orEmpty(),
    hasFriendAnswer = hasFriendAnswer,
    // 渠道开关缺省时按"开启"处理
    friendChannels = FriendChannels(
        group = friendChannels?.group ?: true,
        qr = friendChannels?.qr ?: true,
        card = friendChannels?.card ?: true,
    ),
    showOnlineStatus = showOnlineStatus,
    momentVisibility = momentVisibility.orEmpty().ifBlank { "all" },
)

/**
 * 申诉信息映射:有 `appeal` 子对象时取它,否则取自身。没有 status 时返回 null;
 * 理由/回复/时间各自兼容多个字段名,取第一个非空值。
 */
fun JsonElement?.toAppealModel(): AppealInfo? {
    // Anything that is not a JSON object, including null, yields null.
    if (this == null || !isJsonObject) return null
    val root = asJsonObject
    // A nested appeal object wins. Otherwise the root object itself is read as the appeal.
    val appeal = root.get("appeal")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
    // Only primitive values count, and the first non-blank one in key order is returned. For
    // example, a blank reason with content "x" gives "x".
    fun findString(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        appeal.get(key)?.takeIf { it.isJsonPrimitive }?.runCatching { asString }?.getOrNull()?.takeIf { value -> value.isNotBlank() }
    }
    // The first positive value in key order is returned. Numeric strings such as "123" are read
    // through asLong, while "abc", 0 and negative values are skipped. If none qualifies, the
    // result is 0.
    fun findLong(vararg keys: String): Long = keys.firstNotNullOfOrNull { key ->
        appeal.get(key)?.takeIf { it.isJsonPrimitive }?.runCatching { asLong }?.getOrNull()?.takeIf { value -> value > 0L }
    } ?: 0L
    // 没有 status 字段就不是申诉对象。
    val status = findString("status") ?: return null
    // reply is checked across five keys in order, from reply through to feedback.
    return AppealInfo(
        status = status,
        reason = findString("reason", "content", "appealReason").orEmpty(),
        reply = findString("reply", "adminReply", "handleRemark", "remark", "feedback").orEmpty(),
        createdAt = findLong("createdAt", "appealAt", "submittedAt"),
        handledAt = findLong("handledAt", "repliedAt", "updatedAt"),
    )
}

/**
 * versionName, notes and downloadUrl are trimmed, and the other fields are copied unchanged.
 */
fun AppVersionDto.toModel() = AppVersion(
    versionName = versionName.orEmpty().trim(),
    versionCode = versionCode,
    notes = notes.orEmpty().trim(),
    downloadUrl = downloadUrl.orEmpty().trim(),
    force = force,
    publishedAt = publishedAt,
)
