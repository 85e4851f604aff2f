// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// WalletRoutes: coins balance, daily check-in, transactions, the pretty-number and VIP shop, gifts,
// transfers, red packets, withdrawals and recharge orders (which stay unpaid: only test code touching
// Store.markOrderPaid can pay one).
package stubserver

import java.math.BigDecimal
import java.math.RoundingMode

private const val DAY_MS = 24L * 3600 * 1000
private const val COINS_PER_YUAN = 10
private const val USDT_RATE = 7.2

private fun Store.expireTransfer(t: Transfer) {
    if (t.status == "pending" && t.expiresAt <= now()) {
        t.status = "refunded"; t.refundedAt = now()
        credit(t.fromId, t.amount, "transfer_refund", "转账过期退回")
        updateCard(t.messageId, obj("status" to "refunded"))
    }
}

private fun Store.expireRedPacket(p: RedPacket) {
    if (p.status == "active" && p.expiresAt <= now()) {
        p.status = "expired"
        if (p.remainingCoins > 0) credit(p.senderId, p.remainingCoins, "red_packet_refund", "红包过期退回")
        updateCard(p.messageId, obj("status" to "expired"))
    }
}

private fun Store.assignPretty(item: PrettyItem, u: User) {
    item.status = "sold"; item.ownerUserId = u.id
    u.orangeId = item.number
    u.pretty = true
    push(u.id, "user.updated", obj("user" to userView(u, u)))
}

private fun Req.directPeer(c: Conversation): User {
    if (c.type != "direct" || c.support) fail("INVALID_INPUT", "仅支持单聊")
    return store.user(store.peerOf(c, me.id))
}

fun Routes.walletRoutes() {
    post("wallet/checkin") {
        val today = store.today()
        if (me.lastCheckinDay == today) fail("ALREADY_CHECKED_IN", "今天已经签到过了")
        val yesterday = java.time.LocalDate.parse(today).minusDays(1).toString()
        me.checkinStreak = if (me.lastCheckinDay == yesterday) me.checkinStreak + 1 else 1
        me.lastCheckinDay = today
        val reward = store.config.checkinRewardCoins
        store.credit(me.id, reward, "checkin", "每日签到")
        obj("coins" to me.coins, "reward" to reward, "streak" to me.checkinStreak)
    }

    get("wallet") {
        obj("coins" to me.coins, "transactions" to store.walletTxs.filter { it.userId == me.id }.sortedByDescending { it.id }.take(20).map { txView(it) })
    }

    get("wallet/transactions") {
        val offset = qInt("offset", 0).coerceAtLeast(0)
        val limit = qInt("limit", 10).coerceIn(1, 100)
        val all = store.walletTxs.filter { it.userId == me.id }.sortedByDescending { it.id }
        obj("transactions" to all.drop(offset).take(limit).map { txView(it) }, "total" to all.size, "offset" to offset,
            "limit" to limit, "hasMore" to (offset + limit < all.size))
    }

    get("shop") {
        val target = qStr("targetType")?.trim()?.ifEmpty { null }
        obj("coins" to me.coins, "targetType" to target,
            "prettyCategories" to store.prettyCategories.map { c ->
                obj("id" to c.id, "name" to c.name, "sortOrder" to c.sortOrder,
                    "count" to store.prettyItems.values.count { it.categoryId == c.id && it.status == "available" })
            },
            "prettyIds" to store.prettyItems.values.filter { it.status == "available" && (target == null || it.targetType == target) }
                .map { store.prettyView(it) },
            "vipLevels" to store.vipLevels.filter { it.enabled }.map { vipView(it) })
    }

    post("shop/pretty-id") {
        val number = str("orangeId")?.trim().orEmpty()
        val item = store.prettyItems.values.firstOrNull { it.number == number } ?: fail("NOT_FOR_SALE", "该靓号不在售")
        val target = str("targetType")?.trim()?.ifEmpty { null } ?: "user"
        if (target != item.targetType) fail("NOT_FOR_SALE", "该靓号不在售")
        if (item.status == "sold" && (item.ownerUserId == me.id && target == "user")) fail("ALREADY_OWNED", "你已经拥有该靓号")
        if (item.status != "available") fail("NOT_FOR_SALE", "该靓号不在售")
        if (store.users.values.any { it.orangeId == number } || store.groups.values.any { it.prettyNo == number }) fail("ID_TAKEN", "该靓号已被占用")
        val group = if (target == "group") {
            val g = store.group(long("groupId") ?: 0)
            if (g.ownerId != me.id) fail("FORBIDDEN", "仅群主可以为群购买靓号")
            g
        } else null
        store.checkPaymentPassword(me, str("paymentPassword"))
        store.debit(me, item.priceCoins, "pretty_id", "购买靓号 ${item.number}")
        if (group != null) {
            item.status = "sold"; item.ownerGroupId = group.id
            group.prettyNo = item.number
            store.pushGroup(group, "group.updated")
        } else store.assignPretty(item, me)
        obj("user" to store.userView(me, me), "group" to group?.let { store.groupView(it) }, "coins" to me.coins)
    }

    post("shop/vip") {
        val level = store.vipLevels.firstOrNull { it.level == int("level") && it.enabled } ?: fail("INVALID_LEVEL", "会员档位不正确")
        if (store.effectiveVip(me) > level.level) fail("INVALID_LEVEL", "当前会员等级更高，无法购买该档位")
        store.checkPaymentPassword(me, str("paymentPassword"))
        store.debit(me, level.priceCoins, "vip", "开通${level.name}")
        store.extendVip(me, level.level, level.durationDays)
        obj("user" to store.userView(me, me), "coins" to me.coins)
    }

    get("gifts/catalog") {
        obj("prettyIds" to store.prettyItems.values.filter { it.status == "available" && it.targetType == "user" }.map { store.prettyView(it) },
            "vipLevels" to store.vipLevels.filter { it.enabled }.map { vipView(it) })
    }

    post("conversations/{id}/gifts") {
        val c = store.conversationOf(path("id"), me.id)
        val receiver = store.user(long("receiverId") ?: 0)
        if (receiver.id == me.id) fail("GIFT_SELF", "不能给自己赠送礼物")
        if (!c.members.containsKey(receiver.id)) fail("INVALID_INPUT", "对方不在该会话中")
        store.checkCanSend(c, me)
        val type = str("giftType")
        val (price, name, value) = when (type) {
            "pretty_id" -> {
                val item = store.prettyItems[long("prettyId") ?: 0]?.takeIf { it.targetType == "user" } ?: fail("NOT_FOR_SALE", "该靓号不在售")
                if (item.status != "available") fail("NOT_FOR_SALE", "该靓号不在售")
                if (store.users.values.any { it.orangeId == item.number }) fail("ID_TAKEN", "该靓号已被占用")
                store.checkPaymentPassword(me, str("paymentPassword"))
                store.debit(me, item.priceCoins, "gift", "赠送靓号 ${item.number}")
                store.assignPretty(item, receiver)
                Triple(item.priceCoins, "靓号", item.number)
            }
            "vip" -> {
                val level = store.vipLevels.firstOrNull { it.level == int("vipLevel") && it.enabled } ?: fail("INVALID_LEVEL", "会员档位不正确")
                store.checkPaymentPassword(me, str("paymentPassword"))
                store.debit(me, level.priceCoins, "gift", "赠送${level.name}")
                store.extendVip(receiver, maxOf(level.level, store.effectiveVip(receiver)), level.durationDays)
                Triple(level.priceCoins, level.name, "${level.durationDays}天")
            }
            else -> fail("INVALID_INPUT", "礼物类型不正确")
        }
        val order = GiftOrder(store.nextId("giftOrder"), me.id, receiver.id, type, price, store.now())
        store.giftOrders += order
        val m = store.cardMessage(c, me.id, obj("kind" to "gift", "giftOrderId" to order.id, "giftType" to type, "giftName" to name,
            "giftValue" to value, "receiverId" to receiver.id, "receiverName" to receiver.nickname, "fromUserId" to me.id,
            "title" to "送你$name", "status" to "accepted"), str("clientId"))
        obj("message" to store.messageView(m, me.id), "giftOrderId" to order.id, "coins" to me.coins, "receiver" to store.userView(receiver, me))
    }

    // ---------------------------------------------------------------- transfers

    post("conversations/{id}/transfers") {
        val c = store.conversationOf(path("id"), me.id)
        val peer = directPeer(c)
        store.existingByClientId(c, me.id, str("clientId"))?.let { m ->
            val t = store.transfers.values.firstOrNull { it.messageId == m.id }
            return@post obj("message" to store.messageView(m, me.id), "transferId" to t?.id, "coins" to me.coins)
        }
        store.checkCanSend(c, me)
        val amount = int("amount") ?: 0
        if (amount <= 0) fail("INVALID_INPUT", "转账金额不正确")
        store.checkPaymentPassword(me, str("paymentPassword"))
        store.debit(me, amount, "transfer_out", "转账给 ${peer.nickname}")
        val note = str("note")?.trim().orEmpty().take(50)
        val t = Transfer(store.nextId("transfer"), c.id, me.id, peer.id, amount, note, "pending", store.now(), store.now() + DAY_MS)
        store.transfers[t.id] = t
        val m = store.cardMessage(c, me.id, obj("kind" to "transfer", "transferId" to t.id, "amount" to amount.toString(), "note" to note,
            "status" to "pending", "fromUserId" to me.id, "toUserId" to peer.id, "toName" to peer.nickname, "expiresAt" to t.expiresAt), str("clientId"))
        t.messageId = m.id
        obj("message" to store.messageView(m, me.id), "transferId" to t.id, "coins" to me.coins)
    }

    get("transfers/{id}") {
        val t = store.transfers[path("id")]?.takeIf { it.fromId == me.id || it.toId == me.id } ?: fail("NOT_FOUND", "转账不存在")
        store.expireTransfer(t)
        obj("transfer" to store.transferView(t))
    }

    post("transfers/{id}/accept") {
        val t = store.transfers[path("id")]?.takeIf { it.fromId == me.id || it.toId == me.id } ?: fail("NOT_FOUND", "转账不存在")
        store.expireTransfer(t)
        if (t.fromId == me.id) fail("TRANSFER_SELF", "不能领取自己发出的转账")
        when (t.status) {
            "accepted" -> fail("TRANSFER_ACCEPTED", "该转账已被领取")
            "refunded" -> fail("TRANSFER_REFUNDED", "该转账已退回")
        }
        t.status = "accepted"; t.acceptedAt = store.now()
        store.credit(me.id, t.amount, "transfer_in", "收到 ${store.users[t.fromId]?.nickname} 的转账")
        store.updateCard(t.messageId, obj("status" to "accepted"))
        obj("transfer" to store.transferView(t), "coins" to me.coins)
    }

    post("transfers/{id}/refund") {
        val t = store.transfers[path("id")]?.takeIf { it.fromId == me.id || it.toId == me.id } ?: fail("NOT_FOUND", "转账不存在")
        store.expireTransfer(t)
        when (t.status) {
            "accepted" -> fail("TRANSFER_ACCEPTED", "该转账已被领取")
            "refunded" -> fail("TRANSFER_REFUNDED", "该转账已退回")
        }
        if (t.toId != me.id) fail("FORBIDDEN", "转账 24 小时未领取后自动退回")
        t.status = "refunded"; t.refundedAt = store.now()
        store.credit(t.fromId, t.amount, "transfer_refund", "转账被退回")
        store.updateCard(t.messageId, obj("status" to "refunded"))
        obj("transfer" to store.transferView(t), "coins" to me.coins)
    }

    // ---------------------------------------------------------------- red packets

    post("conversations/{id}/red-packets") {
        val c = store.conversationOf(path("id"), me.id)
        store.existingByClientId(c, me.id, str("clientId"))?.let { m ->
            val p = store.redPackets.values.firstOrNull { it.messageId == m.id }
            return@post obj("message" to store.messageView(m, me.id), "redPacketId" to p?.id, "coins" to me.coins)
        }
        store.checkCanSend(c, me)
        var kind = str("kind")?.trim().orEmpty()
        val amount = int("amount") ?: 0
        var count = int("count") ?: 0
        var target = long("targetUserId") ?: 0
        if (c.type == "direct") { kind = "exclusive"; count = 1; target = directPeer(c).id }
        if (kind !in setOf("exclusive", "average", "lucky")) fail("INVALID_INPUT", "红包类型不正确")
        if (kind == "exclusive") {
            count = 1
            if (target == me.id || !c.members.containsKey(target)) fail("INVALID_INPUT", "请选择领取人")
        }
        if (count < 1 || count > 200) fail("INVALID_INPUT", "红包个数不正确")
        if (amount < count) fail("INVALID_INPUT", "每个红包至少 1 个橘子币")
        store.checkPaymentPassword(me, str("paymentPassword"))
        store.debit(me, amount, "red_packet_out", "发出红包")
        val greeting = str("greeting")?.trim()?.ifEmpty { null }?.take(30) ?: "恭喜发财，大吉大利"
        val p = RedPacket(store.nextId("redPacket"), c.id, me.id, kind, amount, count, greeting, if (kind == "exclusive") target else 0,
            store.now(), store.now() + DAY_MS)
        store.redPackets[p.id] = p
        val m = store.cardMessage(c, me.id, obj("kind" to "red_packet", "redPacketId" to p.id, "greeting" to greeting, "packetKind" to kind,
            "amount" to amount.toString(), "status" to "active", "fromUserId" to me.id, "toUserId" to p.targetUserId.takeIf { it > 0 },
            "toName" to store.users[p.targetUserId]?.nickname, "scope" to c.type, "expiresAt" to p.expiresAt), str("clientId"))
        p.messageId = m.id
        obj("message" to store.messageView(m, me.id), "redPacketId" to p.id, "coins" to me.coins)
    }

    get("red-packets/{id}") {
        val p = store.redPackets[path("id")]?.takeIf { store.conversations[it.convId]?.members?.containsKey(me.id) == true || it.senderId == me.id }
            ?: fail("NOT_FOUND", "红包不存在")
        store.expireRedPacket(p)
        val mine = p.claims.firstOrNull { it.userId == me.id }
        obj("redPacket" to store.redPacketView(p), "claimed" to (mine != null), "claimAmount" to (mine?.amount ?: 0))
    }

    post("red-packets/{id}/claim") {
        val p = store.redPackets[path("id")]?.takeIf { store.conversations[it.convId]?.members?.containsKey(me.id) == true }
            ?: fail("NOT_FOUND", "红包不存在")
        store.expireRedPacket(p)
        if (p.claims.any { it.userId == me.id }) fail("RED_PACKET_CLAIMED", "你已经领取过该红包")
        if (p.status == "expired") fail("RED_PACKET_EXPIRED", "红包已过期")
        if (p.kind == "exclusive" && p.targetUserId != me.id) fail("RED_PACKET_EXCLUSIVE", "这是专属红包，仅指定好友可领取")
        if (p.remainingCount <= 0 || p.status == "finished") fail("RED_PACKET_FINISHED", "红包已被领完")
        val share = when {
            p.remainingCount == 1 -> p.remainingCoins
            p.kind == "lucky" -> {
                val max = (p.remainingCoins - (p.remainingCount - 1)).coerceAtLeast(1)
                val cap = (p.remainingCoins * 2 / p.remainingCount).coerceIn(1, max)
                1 + store.randomInt(cap)
            }
            else -> p.remainingCoins / p.remainingCount
        }
        p.remainingCoins -= share
        p.remainingCount -= 1
        p.claims += Claim(me.id, share, store.now())
        store.credit(me.id, share, "red_packet_in", "领取 ${store.users[p.senderId]?.nickname} 的红包")
        if (p.remainingCount == 0) {
            p.status = "finished"
            store.updateCard(p.messageId, obj("status" to "finished"))
        }
        obj("amount" to share, "redPacket" to store.redPacketView(p), "coins" to me.coins)
    }

    // ---------------------------------------------------------------- recharge and withdrawal

    get("wallet/recharge/options") {
        obj("enabled" to store.config.walletRechargeEnabled, "coinRate" to COINS_PER_YUAN.toDouble(), "minFen" to 100, "maxFen" to 5_000_000,
            "channels" to obj("alipay" to true, "wechat" to true, "usdt" to true), "usdtAddress" to USDT_ADDRESS, "usdtRate" to USDT_RATE)
    }

    get("wallet/recharge/orders") {
        val limit = qInt("limit", 20).coerceIn(1, 100)
        obj("orders" to store.rechargeOrders.values.filter { it.userId == me.id }.sortedByDescending { it.id }.take(limit).map { orderView(it) })
    }

    post("wallet/recharge") {
        if (!store.config.walletRechargeEnabled) fail("FORBIDDEN", "充值暂未开放")
        val channel = str("channel")?.trim().orEmpty()
        if (channel !in setOf("alipay", "wechat", "usdt")) fail("INVALID_INPUT", "支付方式不正确")
        val fen = int("amountFen") ?: 0
        if (fen < 100 || fen > 5_000_000) fail("INVALID_INPUT", "充值金额需在 1 - 50000 元之间")
        val usdt = if (channel == "usdt") BigDecimal(fen).divide(BigDecimal(100 * USDT_RATE), 2, RoundingMode.UP).toPlainString() else null
        val id = store.nextId("recharge")
        val no = "R" + store.now() + id
        val o = RechargeOrder(id, me.id, channel, fen / 100 * COINS_PER_YUAN, fen, usdt, "pending", no, store.now())
        store.rechargeOrders[id] = o
        val payUrl = "${store.origin}/pay/$no"
        obj("order" to orderView(o), "payUrl" to if (channel == "usdt") null else payUrl, "qrCode" to payUrl,
            "usdtAddress" to if (channel == "usdt") USDT_ADDRESS else null, "usdtAmount" to usdt)
    }

    get("wallet/recharge/{id}") {
        val o = store.rechargeOrders[path("id")]?.takeIf { it.userId == me.id } ?: fail("NOT_FOUND", "订单不存在")
        orderView(o)
    }

    post("wallet/withdraw") {
        if (!store.config.walletWithdrawEnabled) fail("FORBIDDEN", "提现暂未开放")
        val amount = int("amount") ?: 0
        if (amount < 100) fail("INVALID_INPUT", "最低提现 100 橘子币")
        val method = str("method")?.trim().orEmpty()
        if (method !in setOf("alipay", "wechat", "bank", "usdt")) fail("INVALID_INPUT", "提现方式不正确")
        val qr = str("qrUrl")?.trim().orEmpty()
        val name = str("accountName")?.trim().orEmpty()
        val no = str("accountNo")?.trim().orEmpty()
        if (qr.isEmpty() && no.isEmpty()) fail("INVALID_INPUT", "请填写收款账号或上传收款码")
        store.checkPaymentPassword(me, str("paymentPassword"))
        store.debit(me, amount, "withdraw", "提现申请")
        store.withdrawals += Withdrawal(store.nextId("withdraw"), me.id, amount, method, qr, name, no, "pending", "", "", store.now())
        null
    }

    get("wallet/withdrawals") {
        obj("withdrawals" to store.withdrawals.filter { it.userId == me.id }.sortedByDescending { it.id }.map { w ->
            obj("id" to w.id, "amount" to w.amount, "method" to w.method, "status" to w.status, "qrUrl" to w.qrUrl.ifBlank { null },
                "accountName" to w.accountName, "accountNo" to w.accountNo, "remark" to w.remark.ifBlank { null },
                "reply" to w.reply.ifBlank { null }, "createdAt" to w.createdAt)
        })
    }
}

private const val USDT_ADDRESS = "TStubAddressForLocalTestsOnly000000"
