/*
 * Draws one row of a lazy list of selectable friends. The row is marked selected when the friend's
 * user id is in the shared set of selected ids. A tap passes the limit, scope, selection state and
 * snackbar host on to toggle.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.Friend
import kotlinx.coroutines.CoroutineScope

class CreateGroupItemContent(
    private val items: List<Any?>,
    private val memberLimit: Int,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<Set<Long>>,
    private val snack: SnackbarHostState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Each item is cast to Friend, so any other element throws a ClassCastException.
        val friend = items[i] as Friend
        val sel = friend.user.id in selectedState.value
        // The tap lambda is remembered by limit, scope and friend. A new selectedState or snack
        // alone keeps the old lambda.
        val onTap = remember(memberLimit, scope, friend) {
            {
                toggle(
                    memberLimit,
                    scope,
                    selectedState,
                    snack,
                    friend
                )
            }
        }
        FriendSelectRow(
            friend = friend,
            selected = sel,
            onClick = onTap
        )
    }
}
