/*
 * Request body carrying a required, non-null list of user ids to share.
 */
package cn.prilavik.chat.data.api

data class ShareUserCardReq(val userIds: List<Long>)
