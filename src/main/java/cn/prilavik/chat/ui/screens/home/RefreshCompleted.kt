/*
 * Runs one refresh for the pull-to-refresh callback, passing false as its final argument, then
 * reports completion.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.state.AppState

/**
 * 下拉刷新完成回调：执行一次刷新，结束后返回 true。
 */
internal suspend fun refreshCompleted(
    appState: AppState,
    snack: SnackbarHostState,
    error: MutableState<String?>,
    conversations: State<List<Conversation>>,
): Boolean {
    refresh(
        appState,
        snack,
        error,
        conversations,
        false,
    )
    // Reached only after refresh returns; any exception from refresh propagates instead of
    // returning.
    return true
}
