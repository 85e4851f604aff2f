/*
 * Does the same reload as loadAllWithLoading through loadAll, but it toggles the refreshing flag
 * instead of loading. This lets a refresh be tracked apart from the main loading state.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteSummary

internal suspend fun refreshWithLoading(
    refreshing: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    summary: MutableState<InviteSummary?>,
    error: MutableState<String?>,
    records: MutableState<List<InviteRecord>>,
    hasMore: MutableState<Boolean>,
) {
    refreshing.value = true
    loadAll(container, snack, summary, error, records, hasMore)
    refreshing.value = false
}
