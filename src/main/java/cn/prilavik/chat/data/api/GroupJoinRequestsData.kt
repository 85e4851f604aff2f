/*
 * Wraps a list of join requests; the list defaults to null rather than to an empty list.
 */
package cn.prilavik.chat.data.api

data class GroupJoinRequestsData(val requests: List<GroupJoinRequestDto>? = null)
