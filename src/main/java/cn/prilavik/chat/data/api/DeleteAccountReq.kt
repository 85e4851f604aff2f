/*
 * Carries a single required password string that has no default value.
 */
package cn.prilavik.chat.data.api

data class DeleteAccountReq(val password: String)
