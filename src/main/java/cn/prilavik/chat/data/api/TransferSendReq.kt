/*
 * Carries an amount, payment password and client id, all required, plus a note that is the only
 * optional field.
 */
package cn.prilavik.chat.data.api

data class TransferSendReq(
    val amount: Int,
    val note: String? = null,
    val paymentPassword: String,
    val clientId: String,
)
