/*
 * Carries the inputs for a transfer, red packet or gift, sealed so a when over a draft must handle
 * all three.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.RedPacketKind

sealed interface MoneyDraft {
    data class Transfer(val amount: Int, val note: String) : MoneyDraft
    data class RedPacket(
        val kind: RedPacketKind,
        val amount: Int,
        val count: Int,
        val targetUserId: Long,
        val greeting: String,
    ) : MoneyDraft
    data class Gift(
        val item: GiftCatalogItem,
        val receiverId: Long,
        val receiverName: String,
    ) : MoneyDraft
}
