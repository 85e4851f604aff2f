/*
 * Holds recharge settings, with every field defaulted so that anything absent reads as false, zero
 * or null.
 */
package cn.prilavik.chat.data.api

data class RechargeOptionsDto(
    val enabled: Boolean = false,
    val coinRate: Double = 0.0,
    val minFen: Int = 0,
    val maxFen: Int = 0,
    val channels: RechargeChannelsDto? = null,
    val usdtAddress: String? = null,
    val usdtRate: Double = 0.0,
)
