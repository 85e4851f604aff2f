/*
 * Keeps the contacts list, its LazyListState, display flags and callbacks, and passes them on each
 * time the object is invoked. The values are fixed at construction, and only the composer and
 * flags vary from one call to the next.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them, with the composer and flags, on each invocation.
class ContactsScreenLambda8(
    val contacts: List<ContactRow>,
    val listState: LazyListState,
    val showHeader: Boolean,
    val loading: Boolean,
    val title: String,
    val searching: Boolean,
    val onAddFriend: () -> Unit,
    val onSearch: () -> Unit,
    val onGroupClick: (Long) -> Unit,
    val onCreateGroup: () -> Unit,
    val changed: Int,
) : (Composer, Int) -> Any? {
    /**
     * Fields are forwarded in declaration order, ending with changed, composer and flags, and the
     * result comes back unchanged.
     */
    override fun invoke(composer: Composer, flags: Int): Any? = recomposeContactsScreenLambda8(
        contacts,
        listState,
        showHeader,
        loading,
        title,
        searching,
        onAddFriend,
        onSearch,
        onGroupClick,
        onCreateGroup,
        changed,
        composer,
        flags,
    )
}
