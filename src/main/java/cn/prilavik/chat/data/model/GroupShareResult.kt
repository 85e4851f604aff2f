/*
 * Result of sharing a group: a sent count, plus a list of Long values for the failures.
 */
package cn.prilavik.chat.data.model

data class GroupShareResult(
    val sent: Int = 0,
    val failed: List<Long> = emptyList(),
)
