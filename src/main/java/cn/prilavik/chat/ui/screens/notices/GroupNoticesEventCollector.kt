/*
 * Reacts to app events by reloading the notice screen's shared states. The collector holds the
 * same mutable states the screen reads and passes them all to loadNotices, which writes its
 * results into them.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.flow.FlowCollector

// Reloads the notices whenever a notice, group change or resync event arrives.
internal class GroupNoticesEventCollector(
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val serverNotices: MutableState<List<Notice>>,
    private val notices: MutableState<List<Notice>>,
    private val hasMore: MutableState<Boolean>,
    private val managedRequests: MutableState<List<ManagedGroupRequests>>,
    private val error: MutableState<String>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Only these three event kinds trigger a reload, and every other AppEvent returns without
        // effect.
        if (value is AppEvent.NoticeEvent || value is AppEvent.GroupChanged || value is AppEvent.Resync) {
            // Uses reset = false, while the loading and refresh tasks pass true. Because the
            // reload runs inside emit, the flow waits for it before it delivers the next event.
            loadNotices(container, appState, snack, serverNotices, notices, hasMore, managedRequests, error, reset = false)
        }
    }
}
