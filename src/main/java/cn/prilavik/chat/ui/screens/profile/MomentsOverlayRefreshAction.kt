/*
 * Wraps a reload of a user's moments as a plain () -> Unit: each call launches a coroutine in the
 * given scope that runs loadMomentsWithLoading with the held states.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MomentsOverlayRefreshAction(
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val container: AppContainer,
    val user: User,
    val snack: SnackbarHostState,
    val moments: MutableState<List<Moment>>,
    val hasMore: MutableState<Boolean>,
    val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the loading flag changes only inside the launched coroutine.
        scope.launch { loadMomentsWithLoading(loading, container, user, snack, moments, hasMore, error) }
    }
}
