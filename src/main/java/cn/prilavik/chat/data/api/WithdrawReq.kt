/*
 * Carries one withdrawal request: amount, method, account details and payment password.
 */
package cn.prilavik.chat.data.api

data class WithdrawReq(
    val amount: Int = 0,
    val method: String = "",
    val qrUrl: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val paymentPassword: String = "",
)
