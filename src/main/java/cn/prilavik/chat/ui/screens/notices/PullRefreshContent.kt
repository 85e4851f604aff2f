/*
 * Builds the notices list as one LazyColumn: join requests grouped by managed group come first,
 * then group notices, then an empty placeholder when the caller asks for one, and a footer last.
 * This function only decides which items appear and in what order. It passes the shared
 * MutableState holders on to the child composables, which read and update them, and it changes
 * none of them itself.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PullRefreshContent(
    visibleRequests: List<ManagedGroupRequests>,
    scope: CoroutineScope,
    container: AppContainer,
    appState: AppState,
    visibleNotices: List<Notice>,
    conversations: State<List<Conversation>>,
    nav: Navigator,
    empty: Boolean,
    handlingRequest: MutableState<Long?>,
    snack: SnackbarHostState,
    managedRequests: MutableState<List<ManagedGroupRequests>>,
    notices: MutableState<List<Notice>>,
    serverNotices: MutableState<List<Notice>>,
    filter: MutableState<NoticeFilter>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The request section and its title appear only when at least one group has visible
        // requests.
        if (visibleRequests.isNotEmpty()) {
            item(key = "join-request-title") {
                JoinRequestSectionTitle()
            }
            for (group in visibleRequests) {
                // Each key holds the group id, so an item keeps its identity when the list
                // changes. Keys must be unique in a LazyColumn, so each groupId may appear only
                // once.
                item(key = "join-${group.groupId}") {
                    JoinRequestGroup(
                        group = group,
                        scope = scope,
                        container = container,
                        appState = appState,
                        handlingRequest = handlingRequest,
                        snack = snack,
                        managedRequests = managedRequests,
                    )
                }
            }
        }
        if (visibleNotices.isNotEmpty()) {
            item(key = "group-notice-title") {
                SectionTitle(Strings.GroupNotices)
            }
            for (notice in visibleNotices) {
                // The prefixes keep these keys apart from the join-request keys: group 5 gives
                // "join-5" and notice 5 gives "notice-5".
                item(key = "notice-${notice.id}") {
                    NoticeRow(notice, appState, conversations.value, nav, notices, serverNotices)
                }
            }
        }
        // The caller decides when the list counts as empty. EmptyNotices receives the current
        // filter.
        if (empty) {
            item(key = "group-notice-empty") {
                EmptyNotices(filter)
            }
        }
        // The footer is added every time, even when the list is empty. It gets the paging flags,
        // the error holder and both notice lists.
        item(key = "group-notice-footer") {
            NoticesFooter(scope, container, loadingMore, hasMore, snack, serverNotices, notices, error)
        }
        // This unkeyed spacer adds 16dp of space below the footer.
        item {
            Spacer(Modifier.height(16.dp))
        }
    }
}
