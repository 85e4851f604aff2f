/*
 * Wraps a single lastMessageId; unlike the other classes here, it has no default value.
 */
package cn.prilavik.chat.data.api

data class ReadReq(val lastMessageId: Long)
