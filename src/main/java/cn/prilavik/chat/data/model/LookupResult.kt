/*
 * Carries a lookup outcome as an optional user and an optional group, both null by default.
 */
package cn.prilavik.chat.data.model

data class LookupResult(
    val user: User? = null,
    val group: GroupSearchInfo? = null
)
