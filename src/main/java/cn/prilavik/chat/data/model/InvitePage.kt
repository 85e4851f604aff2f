/*
 * One page of invite records, with hasMore signalling that further pages exist.
 */
package cn.prilavik.chat.data.model

data class InvitePage(
    val records: List<InviteRecord>,
    val hasMore: Boolean,
)
