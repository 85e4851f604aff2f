/*
 * Wraps an optional list of GroupDto, null when not supplied.
 */
package cn.prilavik.chat.data.api

data class MyGroupsData(
    val groups: List<GroupDto>? = null
)
