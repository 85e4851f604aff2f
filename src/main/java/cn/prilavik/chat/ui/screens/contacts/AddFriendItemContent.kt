/*
 * Draws one entry of a friend-search result list, picked from items by index. It derives the row's
 * pending and checking flags from caller-owned state holders and wraps the profile and add clicks
 * in remembered action objects. The state holders themselves go to AddFriendRequestAction. It then
 * emits UserResultRow, followed by a divider inset from the start edge.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.UserDetail
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

import kotlinx.coroutines.CoroutineScope

private class AddFriendItemContent(
    private val items: List<User>,
    private val nav: Navigator,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val details: MutableState<Map<String, UserDetail>>,
    private val pendingIds: MutableState<Set<String>>,
    private val checkingIds: MutableState<Set<String>>,
    private val snack: SnackbarHostState,
    private val questionTarget: MutableState<User?>,
    private val addTarget: MutableState<User?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // i must lie within items, or the lookup throws IndexOutOfBoundsException.
        val user = items[i]
        val detail = details.value[user.id]
        // Either source is enough: with requestPending false but the id already in pendingIds,
        // pending is still true.
        val pending = user.requestPending || user.id in pendingIds.value
        val checking = user.id in checkingIds.value
        val setDetails = details
        val setChecking = checkingIds
        val setQuestionTarget = questionTarget
        val setAddTarget = addTarget
        // Keyed on nav and user, so recomposition reuses the same action object and only a changed
        // user or navigator builds a new one.
        val onProfileClick = remember(nav, user) { OpenUserAction(nav, user) }
        // Rebuilt only when scope, container or user changes.
        val onAddClick = remember(scope, container, user) {
            AddFriendRequestAction(
                user = user,
                scope = scope,
                details = setDetails,
                snack = snack,
                questionTarget = setQuestionTarget,
                addTarget = setAddTarget,
                checkingIds = setChecking,
                container = container
            )
        }
        UserResultRow(
            user = user,
            detail = detail,
            pending = pending,
            checking = checking,
            onProfileClick = onProfileClick,
            onAddClick = onAddClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 72.dp),
            thickness = 0.5.dp,
            color = divider
        )
    }
}
