/*
 * Sealed row model for the contacts list, so a renderer can match exhaustively over every row
 * kind.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Friend

/**
 * 联系人列表中渲染行的统一抽象。
 */
internal sealed interface ContactRow {
    /**
     * countText is already display text.
     */
    data class Section(
        val id: String,
        val title: String,
        val countText: String,
        val expanded: Boolean,
    ) : ContactRow

    data class Letter(val letter: Char) : ContactRow

    data class Person(val friend: Friend) : ContactRow

    /** 好友为空时的占位行。 */
    data object FriendsEmpty : ContactRow
}
