/*
 * Registration request; only password and nickname are required, and the others default to null.
 */
package cn.prilavik.chat.data.api

data class RegisterReq(
    val password: String,
    val nickname: String,
    val email: String? = null,
    val emailCode: String? = null,
    val inviteCode: String? = null
)
