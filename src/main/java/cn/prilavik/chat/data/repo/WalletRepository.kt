/*
 * Wraps the wallet, recharge, shop and purchase endpoints of ApiClient and turns each response
 * into an app model, mostly via toModel. Wallet, checkin and the three purchase methods also write
 * the server's coin balance into the user cached by SessionManager; the purchases share the
 * private apply helper for this. Each of those methods reads the token before the network call and
 * passes that same token to updateUser afterwards. The shop response is filtered and sorted here,
 * so callers get only usable VIP levels, categories and numbers.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.BuyPrettyIdReq
import cn.prilavik.chat.data.api.BuyVipReq
import cn.prilavik.chat.data.api.PurchaseData
import cn.prilavik.chat.data.api.RechargeReq
import cn.prilavik.chat.data.api.WithdrawReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.CheckinResult
import cn.prilavik.chat.data.model.PrettyIdInfo
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.PurchaseResult
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOptions
import cn.prilavik.chat.data.model.RechargeOrder
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.VipLevelInfo
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WithdrawRecord
import cn.prilavik.chat.data.api.WalletTxPage
import cn.prilavik.chat.data.prefs.SessionManager

class WalletRepository(
    private val api: ApiClient,
    private val session: SessionManager,
) {

    suspend fun publicConfig(): PublicConfig = api.call { api.service.publicConfig() }.toModel()

    /** 读取余额，并同步回本地用户缓存的金币字段。 */
    suspend fun wallet(): WalletInfo {
        // The token is read before the request, so updateUser receives the token that was current
        // when the call started.
        val token = session.getToken()
        val w = api.call { api.service.wallet() }.toModel()
        val current = session.getUser()
        // With no cached user the fresh balance is only returned, not stored.
        if (current != null) {
            session.updateUser(current.copy(coins = w.coins), token)
        }
        return w
    }

    suspend fun transactions(offset: Int, limit: Int = 10): WalletTxPage =
        api.call { api.service.walletTransactions(offset, limit) }.toModel()

    /** 签到，成功后把最新金币写回本地用户缓存。 */
    suspend fun checkin(): CheckinResult {
        val token = session.getToken()
        val r = api.call { api.service.checkin() }
        val current = session.getUser()
        if (current != null) {
            session.updateUser(current.copy(coins = r.coins), token)
        }
        // Reward and streak come straight from the response and are not cached locally.
        return CheckinResult(r.coins, r.reward, r.streak)
    }

    suspend fun withdraw(
        amount: Int,
        method: String,
        accountName: String,
        accountNo: String,
        qrUrl: String,
        paymentPassword: String,
    ) = api.callUnit {
        // Arguments go to WithdrawReq by position in the order amount, method, qrUrl, accountName,
        // accountNo, paymentPassword, which is not this function's parameter order; any reordering
        // must follow WithdrawReq's constructor.
        api.service.withdraw(
            WithdrawReq(
                amount,
                method,
                qrUrl,
                accountName,
                accountNo,
                paymentPassword,
            )
        )
    }

    suspend fun withdrawals(): List<WithdrawRecord> =
        api.call { api.service.withdrawals() }.toModel()

    suspend fun rechargeOptions(): RechargeOptions =
        api.call { api.service.rechargeOptions() }.toModel()

    suspend fun createRecharge(channel: String, amountFen: Int): RechargeCreateResult =
        api.call { api.service.createRecharge(RechargeReq(channel, amountFen)) }.toModel()

    suspend fun rechargeOrder(id: Long): RechargeOrder =
        api.call { api.service.rechargeOrder(id) }.toModel()

    suspend fun rechargeOrders(limit: Int = 20): List<RechargeOrder> =
        api.call { api.service.rechargeOrders(limit) }.toModel()

    /**
     * 拉取商店商品，targetType 默认 "user"。
     *
     * 只保留已启用的 VIP 等级，去掉空的靓号分类；
     * 靓号只保留号码不为空、类型匹配且状态为 available（或未填）的条目。
     */
    suspend fun shop(targetType: String = "user"): ShopInfo {
        val b = api.call { api.service.shop(targetType) }
        // Levels sort by sortOrder, then by level, e.g. (sortOrder 1, level 3), then (1, 5), then
        // (2, 1).
        val vipLevels = (b.vipLevels ?: emptyList())
            .map { it.toModel() }
            .filter { it.enabled }
            .sortedWith(compareBy({ it.sortOrder }, { it.level }))
        // The server's target type wins unless it is null or blank; a blank server value with the
        // argument "user" gives "user", and the number filter below uses this result.
        val actualType = b.targetType?.takeIf { it.isNotBlank() } ?: targetType
        val categories = (b.prettyCategories ?: emptyList())
            .map { it.toModel() }
            .filter { it.id != 0L || it.name.isNotBlank() }
            .sortedBy { it.sortOrder }
        // With actualType "user", a number with targetType "group" is dropped, while one with a
        // blank target type and blank status is kept.
        val prettyIds = (b.prettyIds ?: emptyList())
            .map { it.toModel() }
            .filter { it.displayNumber.isNotBlank() }
            .filter { it.targetType.isBlank() || it.targetType == actualType }
            .filter { it.status.isBlank() || it.status == "available" }
        return ShopInfo(
            b.coins,
            actualType,
            categories,
            prettyIds,
            vipLevels,
        )
    }

    /** 购买个人靓号，target_type=user。 */
    suspend fun buyPrettyId(item: PrettyIdInfo, paymentPassword: String): PurchaseResult {
        val b = api.call {
            // The server request carries the chosen number in orangeId, taken from displayNumber.
            api.service.buyPrettyId(
                BuyPrettyIdReq(
                    orangeId = item.displayNumber,
                    targetType = "user",
                    paymentPassword = paymentPassword,
                )
            )
        }
        return apply(b)
    }

    /** 为指定群购买靓号，target_type=group。 */
    suspend fun buyGroupPrettyId(item: PrettyIdInfo, groupId: Long, paymentPassword: String): PurchaseResult {
        val b = api.call {
            api.service.buyPrettyId(
                BuyPrettyIdReq(
                    orangeId = item.displayNumber,
                    targetType = "group",
                    groupId = groupId,
                    paymentPassword = paymentPassword,
                )
            )
        }
        return apply(b)
    }

    suspend fun buyVip(level: VipLevelInfo, paymentPassword: String): PurchaseResult {
        val b = api.call {
            api.service.buyVip(BuyVipReq(level.level, paymentPassword))
        }
        return apply(b)
    }

    /**
     * Uses the user returned by the server when present, else the cached user, and in both cases
     * sets coins to b.coins; if neither exists nothing is stored and the result's user is null,
     * while the group is converted only when the response has one.
     */
    private suspend fun apply(b: PurchaseData): PurchaseResult {
        val token = session.getToken()
        val updatedUser = (b.user?.toModel() ?: session.getUser())?.copy(coins = b.coins)
        if (updatedUser != null) {
            session.updateUser(updatedUser, token)
        }
        val group = b.group?.toModel()
        return PurchaseResult(updatedUser, group, b.coins)
    }
}
