/*
 * Collects a flow of last-visible list indices and, when they allow it, fetches the next page of
 * invite records through loadRecords with reset = false. The loading, loadingMore and hasMore
 * flags keep fetches from overlapping or running after the end. loadingMore is held true for the
 * whole fetch. A failure shows its message, or a fallback text, in the snackbar.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteSummary

import kotlinx.coroutines.flow.FlowCollector

internal class InviteLoadMoreCollector(
    private val snack: SnackbarHostState,
    private val summary: MutableState<InviteSummary?>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val records: MutableState<List<InviteRecord>>,
    private val container: AppContainer,
) : FlowCollector<Int> {
    suspend fun loadMoreIfNeeded(lastVisibleIndex: Int) {
        // For example, with 10 records this is 12, so no page is requested until the reported
        // index reaches 12.
        val visitedItemCount = records.value.size + 2
        // It also does nothing before the summary exists or while the list is empty, so this path
        // never makes the first page.
        if (summary.value == null || loading.value || loadingMore.value || !hasMore.value || records.value.isEmpty() || lastVisibleIndex < visitedItemCount) {
            return
        }
        loadingMore.value = true
        try {
            loadRecords(container, records, hasMore, reset = false)
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "加载失败")
        } finally {
            // Clearing the flag in finally, even after a failure, lets a later index start a new
            // attempt.
            loadingMore.value = false
        }
    }

    override suspend fun emit(value: Int) {
        loadMoreIfNeeded(value)
    }
}
