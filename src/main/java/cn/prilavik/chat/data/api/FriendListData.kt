/*
 * Wraps a list of friend items that defaults to null.
 */
package cn.prilavik.chat.data.api

data class FriendListData(val friends: List<FriendItemDto>? = null)
