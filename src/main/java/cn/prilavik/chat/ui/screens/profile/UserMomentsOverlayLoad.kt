/*
 * Reloads the user's moments with both flags true, raising loading before the call and lowering it
 * after, so the flag spans the whole suspended load.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User

internal suspend fun loadMomentsWithLoading(
    loading: MutableState<Boolean>,
    container: AppContainer,
    user: User,
    snack: SnackbarHostState,
    moments: MutableState<List<Moment>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    loadUserMoments(container, user, snack, moments, hasMore, error, true, true)
    loading.value = false
}
