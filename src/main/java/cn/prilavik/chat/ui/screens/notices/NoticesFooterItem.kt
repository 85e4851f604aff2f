/*
 * Draws the last row of the notice list in one of three states, based on loadingMore and hasMore.
 * When more notices remain, the row is clickable. A tap launches loadNotices on the given scope
 * and keeps loadingMore set for the length of that load.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.ListFooter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.NoticesFooterItem(
    scope: CoroutineScope,
    container: AppContainer,
    appState: AppState,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    snack: SnackbarHostState,
    serverNotices: MutableState<List<Notice>>,
    notices: MutableState<List<Notice>>,
    error: MutableState<String?>
) {
    // loadingMore is checked before hasMore, so the footer is never clickable while a load is
    // running.
    if (loadingMore.value) {
        ListFooter(true)
    } else if (hasMore.value) {
        Box(
            Modifier.fillMaxWidth()
                .clickable {
                    // A tap that comes while loadingMore is already true does not launch anything.
                    if (!loadingMore.value) scope.launch {
                        loadingMore.value = true
                        loadNotices(container, appState, snack, serverNotices, notices, hasMore, error, false, false)
                        // The flag is cleared only after loadNotices returns, and that moves the
                        // footer out of its loading branch.
                        loadingMore.value = false
                    }
                }
        ) { ListFooter(false, "加载更多") }
    } else ListFooter(false)
}
