/*
 * Carries a single required user id as a Long, with no default.
 */
package cn.prilavik.chat.data.api

data class DirectReq(val userId: Long)
