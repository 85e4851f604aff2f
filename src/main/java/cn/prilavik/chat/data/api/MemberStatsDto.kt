/*
 * Counts members by activity and gender, while regions stays an untyped JSON tree.
 */
package cn.prilavik.chat.data.api

import com.google.gson.JsonElement

data class MemberStatsDto(
    val activeCount: Int = 0,
    val female: Int = 0,
    val male: Int = 0,
    val unknown: Int = 0,
    val regions: JsonElement? = null,
)
