/*
 * Keeps a fixed set of contact-list values and callbacks and replays them on each call. Every
 * field is set once at construction, so each call passes the same contacts, flags, title and
 * callbacks. Only the composer and flags change between calls.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.Friend

// Holds the captured arguments and forwards them, with the composer and flags, on each invocation.
class ContactsScreenLambda13(
    val contacts: List<ContactRow>,
    val index: Int,
    val showHeader: Boolean,
    val title: String,
    val loading: Boolean,
    val onAddFriend: () -> Unit,
    val onCreateGroup: () -> Unit,
    val onFriendClick: (Friend) -> Unit,
    val onGroupClick: (Long) -> Unit,
    val onOpenGroup: (Long) -> Unit,
    val onSearch: () -> Unit,
    val onClear: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {
    /**
     * Arguments go in field declaration order, then composer and flags, and the result is returned
     * as Any? without change.
     */
    override fun invoke(composer: Composer, flags: Int): Any? = recomposeContactsScreenLambda13(
        contacts,
        index,
        showHeader,
        title,
        loading,
        onAddFriend,
        onCreateGroup,
        onFriendClick,
        onGroupClick,
        onOpenGroup,
        onSearch,
        onClear,
        changed,
        changed1,
        composer,
        flags,
    )
}
