/*
 * Carries the old and new passwords, both required and non-null.
 */
package cn.prilavik.chat.data.api

data class PasswordReq(
    val oldPassword: String,
    val newPassword: String,
)
