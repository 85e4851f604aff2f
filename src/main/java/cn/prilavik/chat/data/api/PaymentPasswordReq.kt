package cn.prilavik.chat.data.api

/** oldPassword 可不传。 */
data class PaymentPasswordReq(
    val oldPassword: String? = null,
    val newPassword: String,
)
