/*
 * Wraps a single non-null kind string as a request value object.
 */
package cn.prilavik.chat.data.api

data class GroupCallReq(val kind: String)
