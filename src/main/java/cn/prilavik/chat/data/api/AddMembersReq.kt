package cn.prilavik.chat.data.api

/**
 * 添加成员请求体。
 */
data class AddMembersReq(val userIds: List<Long>)
