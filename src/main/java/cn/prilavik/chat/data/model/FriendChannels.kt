/*
 * Holds three switches, group, qr and card, all enabled by default.
 */
package cn.prilavik.chat.data.model

data class FriendChannels(
    val group: Boolean = true,
    val qr: Boolean = true,
    val card: Boolean = true
)
