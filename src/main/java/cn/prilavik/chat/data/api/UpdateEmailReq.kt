/*
 * Pairs a required email with an optional code that defaults to null.
 */
package cn.prilavik.chat.data.api

data class UpdateEmailReq(
    val email: String,
    val code: String? = null,
)
