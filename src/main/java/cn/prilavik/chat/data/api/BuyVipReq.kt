/*
 * Request body to buy a VIP level, with an optional payment password.
 */
package cn.prilavik.chat.data.api

data class BuyVipReq(val level: Int, val paymentPassword: String? = null)
