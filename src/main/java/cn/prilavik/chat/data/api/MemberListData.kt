/*
 * Wraps a nullable list of group members, which defaults to null.
 */
package cn.prilavik.chat.data.api

data class MemberListData(val members: List<GroupMemberDto>? = null)
