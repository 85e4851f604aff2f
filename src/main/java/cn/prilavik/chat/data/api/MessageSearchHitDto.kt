/*
 * Pairs a matched message with its conversation; either may be null, the default.
 */
package cn.prilavik.chat.data.api

data class MessageSearchHitDto(
    val message: MessageDto? = null,
    val conversation: ConversationDto? = null
)
