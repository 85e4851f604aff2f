/*
 * Runs a refresh of a user's moments. It raises the refreshing flag, reloads through
 * loadUserMoments in refresh mode with errors shown, then clears the flag.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User

internal suspend fun refreshMoments(
    refreshing: MutableState<Boolean>,
    container: AppContainer,
    user: User,
    snack: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    refreshing.value = true
    // The call suspends until loading finishes, so the flag stays raised for the whole load.
    loadUserMoments(container, user, snack, moments, hasMore, error, refresh = true, showError = true)
    refreshing.value = false
}
