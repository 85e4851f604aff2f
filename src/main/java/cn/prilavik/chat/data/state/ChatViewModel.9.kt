package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftType
import cn.prilavik.chat.data.model.RedPacketClaimResult
import cn.prilavik.chat.data.model.RedPacketDetail
import cn.prilavik.chat.data.model.Transfer
import cn.prilavik.chat.data.model.TransferAcceptResult
import cn.prilavik.chat.data.model.TransferRefundResult
import cn.prilavik.chat.data.repo.ChatRepository
import java.util.UUID

/**
 * Bound to one conversation; every call runs inside moneyOperation and returns a MoneyOutcome.
 */
class ChatViewModel(
    private val container: AppContainer,
    private val conversationId: Long,
) : ViewModel() {

    private val chat = ChatRepository(container.api)

    /** 发送转账。成功后刷新本地钱包余额。 */
    suspend fun sendTransfer(amount: Int, note: String?, password: String): MoneyOutcome<Unit> =
        moneyOperation {
            // A new random nonce is made on every call, so calling again sends a different nonce.
            val r = chat.sendTransfer(
                conversationId, amount, note, password, UUID.randomUUID().toString()
            )
            applyCoins(r.coins)
        }

    /** 发送 gift 礼物（含靓号/VIP 特殊物品）。成功后刷新本地钱包余额。 */
    suspend fun sendGift(
        item: GiftCatalogItem,
        receiverId: Long,
        password: String,
    ): MoneyOutcome<Unit> = moneyOperation {
        val r = chat.sendGift(
            conversationId = conversationId,
            receiverId = receiverId,
            giftType = item.giftType,
            prettyIdId = if (item.giftType == GiftType.PRETTY_ID) item.prettyIdId else null,
            vipLevel = if (item.giftType == GiftType.VIP) item.vipLevel else null,
            password = password,
            nonce = UUID.randomUUID().toString(),
        )
        applyCoins(r.coins)
    }

    /** 拉取礼物商店商品目录。 */
    suspend fun giftCatalog(): MoneyOutcome<List<GiftCatalogItem>> =
        moneyOperation { chat.giftCatalog() }

    /** 拉取单个红包详情。 */
    suspend fun redPacketDetail(redPacketId: Long): MoneyOutcome<RedPacketDetail> =
        moneyOperation { chat.redPacketDetail(redPacketId) }

    /** 领取红包。成功后刷新本地钱包余额。 */
    suspend fun claimRedPacket(redPacketId: Long): MoneyOutcome<RedPacketClaimResult> =
        moneyOperation {
            val r = chat.claimRedPacket(redPacketId)
            // The balance is updated before the result reaches the caller.
            applyCoins(r.coins)
            r
        }

    /** 拉取单条转账详情。 */
    suspend fun transferDetail(transferId: Long): MoneyOutcome<Transfer> =
        moneyOperation { chat.transferDetail(transferId) }

    /** 收款。成功后刷新本地钱包余额。 */
    suspend fun acceptTransfer(transferId: Long): MoneyOutcome<TransferAcceptResult> =
        moneyOperation {
            val r = chat.acceptTransfer(transferId)
            applyCoins(r.coins)
            r
        }

    /** 退款。返还金额为正时刷新本地钱包余额。 */
    suspend fun refundTransfer(transferId: Long): MoneyOutcome<TransferRefundResult> =
        moneyOperation {
            val r = chat.refundTransfer(transferId)
            // A zero or negative coins value is never written, so the local balance stays as it
            // was.
            if (r.coins > 0) applyCoins(r.coins)
            r
        }

    /** 把服务端回传的最新余额应用到本地 session user。 */
    private suspend fun applyCoins(coins: Int) {
        // With no session user, the update is skipped and the operation still succeeds.
        val current = container.session.user ?: return
        // Only coins changes; every other user field is kept from the current user.
        container.session.updateUser(current.copy(coins = coins))
    }
}
