/*
 * Wraps a nullable list of messages, which is null by default.
 */
package cn.prilavik.chat.data.api

data class PinsData(
    val messages: List<MessageDto>? = null,
)
