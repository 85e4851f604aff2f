/*
 * Wraps a single optional conversation that defaults to null when none is given.
 */
package cn.prilavik.chat.data.api

data class ConversationWrapper(val conversation: ConversationDto? = null)
