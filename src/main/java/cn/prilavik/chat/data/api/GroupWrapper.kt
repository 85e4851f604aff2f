package cn.prilavik.chat.data.api

/** 群信息包装 */
data class GroupWrapper(val group: GroupDto? = null)
