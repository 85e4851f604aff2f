/*
 * Pairs a recharge order with its pay URL, QR code and USDT payment details.
 */
package cn.prilavik.chat.data.model

data class RechargeCreateResult(
    val order: RechargeOrder = RechargeOrder(),
    val payUrl: String = "",
    val qrCode: String = "",
    val usdtAddress: String = "",
    val usdtAmount: Double = 0.0,
)
