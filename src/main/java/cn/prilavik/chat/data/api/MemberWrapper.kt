/*
 * Wraps a single nullable group member, which defaults to null.
 */
package cn.prilavik.chat.data.api

data class MemberWrapper(val member: GroupMemberDto? = null)
