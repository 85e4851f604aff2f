/*
 * Recharge settings: an enabled flag, coin rate, fen limits and per-channel switches, plus the
 * USDT address and rate.
 */
package cn.prilavik.chat.data.model

data class RechargeOptions(
    val enabled: Boolean = false,
    val coinRate: Double = 0.0,
    val minFen: Int = 0,
    val maxFen: Int = 0,
    val alipay: Boolean = false,
    val wechat: Boolean = false,
    val usdt: Boolean = false,
    val usdtAddress: String = "",
    val usdtRate: Double = 0.0,
) {
    /**
     * Lists the enabled channels in the fixed order alipay, wechat, usdt; the list is empty when
     * all three flags are false.
     */
    val channels: List<String>
        get() = buildList {
            if (alipay) add("alipay")
            if (wechat) add("wechat")
            if (usdt) add("usdt")
        }
}
