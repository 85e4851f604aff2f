/*
 * Holds an optional list of conversations that stays null unless one is given.
 */
package cn.prilavik.chat.data.api

data class ConversationListData(
    val conversations: List<ConversationDto>? = null
)
