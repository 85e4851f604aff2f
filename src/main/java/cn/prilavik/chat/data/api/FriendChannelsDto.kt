/*
 * Holds three boolean flags, group, qr and card, each defaulting to true.
 */
package cn.prilavik.chat.data.api

data class FriendChannelsDto(
    val group: Boolean = true,
    val qr: Boolean = true,
    val card: Boolean = true
)
