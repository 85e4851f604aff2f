/*
 * Runs loadAll with the loading flag held true, setting it before the call and clearing it after
 * loadAll returns. The screen's own refresh action uses this for its reload.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteSummary

internal suspend fun loadAllWithLoading(
    loading: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    summary: MutableState<InviteSummary?>,
    error: MutableState<String?>,
    records: MutableState<List<InviteRecord>>,
    hasMore: MutableState<Boolean>,
) {
    loading.value = true
    loadAll(container, snack, summary, error, records, hasMore)
    loading.value = false
}
