/*
 * Reports whether a payment password exists, defaulting to false.
 */
package cn.prilavik.chat.data.api

data class PaymentPasswordData(
    val hasPaymentPassword: Boolean = false,
)
