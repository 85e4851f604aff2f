package cn.prilavik.chat.data.api

/** 红包详情（含领取记录 claims）。 */
data class RedPacketDetailData(
    val redPacket: RedPacketDto? = null,
    val claimed: Boolean = false,
    val claimAmount: Int = 0
)
