/*
 * Holds three on/off flags, one per payment channel, each false unless set.
 */
package cn.prilavik.chat.data.api

data class RechargeChannelsDto(
    val alipay: Boolean = false,
    val wechat: Boolean = false,
    val usdt: Boolean = false,
)
