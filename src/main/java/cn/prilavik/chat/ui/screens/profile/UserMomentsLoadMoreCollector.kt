/*
 * Collects scroll indices from a flow and appends the next page of a user's moments once an index
 * passes the end of the list. The loadingMore flag stops a second page from starting while one is
 * in flight.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User

import kotlinx.coroutines.flow.FlowCollector

internal class UserMomentsLoadMoreCollector(
    private val moments: MutableState<List<Moment>>,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val container: AppContainer,
    private val user: User,
    private val snack: SnackbarHostState,
    private val error: MutableState<String?>
) : FlowCollector<Int> {
    // Loads the next page once the emitted index reaches past the loaded moments.
    override suspend fun emit(value: Int) {
        if (!moments.value.isNotEmpty()) return
        // With 10 moments, indices up to 10 are ignored and 11 or more triggers a load.
        if (value < moments.value.size + 1) return
        if (hasMore.value && !loadingMore.value) {
            loadingMore.value = true
            loadUserMoments(container, user, snack, moments, hasMore, error, false, false)
            loadingMore.value = false
        }
    }
}
