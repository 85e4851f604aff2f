package cn.prilavik.chat.data.api

/**
 * purpose ("register", "reset_password", "bind") is left out of the body when null.
 */
data class EmailCodeReq(val email: String, val purpose: String? = null)
