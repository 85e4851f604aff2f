/*
 * Carries a required list of user ids, with no default value.
 */
package cn.prilavik.chat.data.api

data class ContactGroupMembersReq(val userIds: List<Long>)
