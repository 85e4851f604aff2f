/*
 * Calls logout, swallowing any exception, then always resets the loggingOut flag.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.state.AppState

internal suspend fun logoutAndReset(
    appState: AppState,
    loggingOut: MutableState<Boolean>,
) {
    runCatching { appState.logout() }
    loggingOut.value = false
}
