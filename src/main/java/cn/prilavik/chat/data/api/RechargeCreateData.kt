/*
 * Bundles an optional order with an optional pay URL, QR code, USDT address and USDT amount, all
 * kept as strings.
 */
package cn.prilavik.chat.data.api

data class RechargeCreateData(
    val order: RechargeOrderDto? = null,
    val payUrl: String? = null,
    val qrCode: String? = null,
    val usdtAddress: String? = null,
    val usdtAmount: String? = null,
)
