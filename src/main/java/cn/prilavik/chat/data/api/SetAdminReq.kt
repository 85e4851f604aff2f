/*
 * Request body holding one flag, isAdmin, for setting admin status.
 */
package cn.prilavik.chat.data.api

data class SetAdminReq(val isAdmin: Boolean)
