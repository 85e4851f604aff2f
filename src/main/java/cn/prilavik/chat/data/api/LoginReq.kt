/*
 * Login request body: account and password are required, with no defaults.
 */
package cn.prilavik.chat.data.api

data class LoginReq(
    val account: String,    // 账号
    val password: String,   // 密码
)
