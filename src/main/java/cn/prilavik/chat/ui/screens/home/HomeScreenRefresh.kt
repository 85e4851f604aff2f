/*
 * Runs a manual pull-to-refresh: it raises the refreshing flag, reloads conversations through
 * refresh with manual = true, then refetches the public config, and lowers the flag once both
 * steps have finished, in that order.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.state.AppState

// 下拉刷新：刷新会话列表后重新拉取公共配置。
internal suspend fun homeScreenRefresh(
    refreshing: MutableState<Boolean>,
    appState: AppState,
    snack: SnackbarHostState,
    error: MutableState<String?>,
    conversations: State<List<Conversation>>,
    container: AppContainer,
    publicConfig: MutableState<PublicConfig?>,
) {
            refreshing.value = true
            refresh(appState, snack, error, conversations, manual = true)
            // 同时拉取公共配置；拉不到则保留旧值。
            runCatching { container.auth.publicConfig() }
                .getOrNull()
                ?.let { publicConfig.value = it }
            // A failed config fetch is swallowed by runCatching above, so it cannot skip this
            // reset.
            refreshing.value = false
}
