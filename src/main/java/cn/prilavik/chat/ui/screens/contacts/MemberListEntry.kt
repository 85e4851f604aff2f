/*
 * Entries of one flat member list that mixes letter headers, members and section titles. Each
 * entry gives a string key with a prefix for its kind, so keys of different kinds never match.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.GroupMember

internal sealed interface MemberListEntry {
    val key: String

    /** 字母首部 */
    data class LetterHeader(val letter: Char) : MemberListEntry {
        override val key: String = "letter-$letter"
    }

    data class Member(val member: GroupMember) : MemberListEntry {
        override val key: String = "member-${member.user.id}"
    }

    /** 群成员段标题 */
    data class Section(val title: String, val count: Int) : MemberListEntry {
        override val key: String = "section-$title"
    }
}
