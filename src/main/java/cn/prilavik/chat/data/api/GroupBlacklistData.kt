/*
 * Holds two nullable lists, blacklist and entries, of one entry type.
 */
package cn.prilavik.chat.data.api

data class GroupBlacklistData(
    val blacklist: List<GroupBlacklistEntryDto>? = null,
    val entries: List<GroupBlacklistEntryDto>? = null,
)
