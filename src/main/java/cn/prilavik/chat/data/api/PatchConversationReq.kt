/*
 * Both flags default to null, so a caller can set only one.
 */
package cn.prilavik.chat.data.api

data class PatchConversationReq(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
)
