/*
 * Wraps a nullable list of calls, which is null by default.
 */
package cn.prilavik.chat.data.api

data class PendingCallsData(
    val calls: List<CallDto>? = null,
)
