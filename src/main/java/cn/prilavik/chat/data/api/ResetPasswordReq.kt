/*
 * Password reset request; the email, email code and new password are all required and non-null.
 */
package cn.prilavik.chat.data.api

data class ResetPasswordReq(
    val email: String,
    val emailCode: String,
    val newPassword: String
)
