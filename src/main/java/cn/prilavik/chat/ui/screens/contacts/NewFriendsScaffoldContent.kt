/*
 * Draws the new-friends screen body under a scaffold: a tab row on top, then a loading, error,
 * empty or list view for the selected tab. All state is hoisted into the constructor, so the class
 * only reads it and passes it on. loadRequests refills both request lists and the error, and
 * drives whichever busy flag it is given. Tab switching, retry and pull-to-refresh write back into
 * these shared states, which recomposes invoke.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every field is either a collaborator or a hoisted state owned by the
 * caller.
 */
internal class NewFriendsScaffoldContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val appState: AppState,
    private val navigator: Navigator,
    private val tabState: MutableIntState,
    private val incomingState: MutableState<List<FriendRequest>>,
    private val outgoingState: MutableState<List<FriendRequest>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val refreshingState: MutableState<Boolean>,
    private val handlingIdState: MutableState<Long?>,
) {
    /**
     * Takes the scaffold's inner padding so the content is inset by the scaffold's bars.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The tab labels receive both lists, and selecting a tab writes tabState, which swaps
            // the list shown below.
            TabRow(
                selectedTabIndex = tabState.intValue,
                containerColor = cardWhite,
                contentColor = orange,
                divider = { newFriendsTabDivider() },
                tabs = { NewFriendsTabs(incomingState, outgoingState, tabState) },
            )

        // Tab 0 lists received requests, tab 1 the ones sent
        val list = if (tabState.intValue == 0) incomingState.value else outgoingState.value

            // Loading wins over everything else. An error shows only when the current tab's list
            // is empty, so a failed refresh leaves existing requests on screen.
            if (loadingState.value) {
                LoadingState()
            } else if (errorState.value != null && list.isEmpty()) {
            val s = errorState.value!!
            // Retry passes loadingState, so it brings back the full-screen spinner rather than the
            // pull indicator. remember keeps one lambda across recompositions until scope,
            // container or appState change.
            val onRetry: () -> Unit = remember(scope, container, appState) {
                {
                    scope.launch {
                        loadRequests(loadingState, container, appState, snackbarHostState, incomingState, outgoingState, errorState)
                    }
                }
            }
            ErrorState(message = s, onRetry = onRetry)
            } else if (list.isEmpty()) {
            val personAdd = Icons.Outlined.PersonAdd
            // Texts follow the tab; on tab 1 the hint, action text and action are all null.
            val s = if (tabState.intValue == 0) "暂时没有收到好友申请" else "还没有发出的申请"
            val s1 = if (tabState.intValue == 0) "去添加好友，认识新朋友吧" else null
            val s2 = if (tabState.intValue == 0) "去添加" else null
            val onAdd: (() -> Unit)? = if (tabState.intValue == 0) { remember(navigator) { { navigator.push(Route.AddFriend) } } } else null
            EmptyState(icon = personAdd, title = s, hint = s1, actionText = s2, onAction = onAdd)
            } else {
            val refreshRequests: () -> Unit = remember(scope, container, appState) {
                {
                    scope.launch {
                        // Drives refreshingState instead of loadingState, so the list stays
                        // mounted while the pull indicator spins.
                        loadRequests(refreshingState, container, appState, snackbarHostState, incomingState, outgoingState, errorState)
                    }
                }
            }
            // Pull-to-refresh wraps only the non-empty list, so the loading, error and empty views
            // cannot be pulled.
            PullRefreshBox(
                refreshing = refreshingState.value,
                onRefresh = refreshRequests,
                modifier = Modifier.fillMaxSize(),
            ) {
                NewFriendsRequestList(list, scope, container, appState, navigator, tabState, handlingIdState, snackbarHostState, incomingState)
            }
            }
        }
    }
}
