package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

// List item showing the pending join requests of one managed group.
internal fun groupRequestItem(
    item: ManagedGroupRequests,
    coroutineScope: CoroutineScope,
    container: AppContainer,
    appState: AppState,
    handlingRequest: MutableState<Long?>,
    snack: SnackbarHostState,
    managedRequests: MutableState<List<ManagedGroupRequests>>,
): @Composable LazyItemScope.() -> Unit = {
    JoinRequestCard(
        item,
        handlingRequest.value,
        { request: GroupJoinRequest ->
            handleRequest(coroutineScope, handlingRequest, container, appState, snack, managedRequests, item.groupId, request, true)
        },
        { request: GroupJoinRequest ->
            handleRequest(coroutineScope, handlingRequest, container, appState, snack, managedRequests, item.groupId, request, false)
        },
    )
}
