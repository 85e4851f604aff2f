package cn.prilavik.chat.data.api

/** 群组搜索响应 data */
data class GroupSearchData(
    val groups: List<GroupSearchItemDto>? = null,
)
