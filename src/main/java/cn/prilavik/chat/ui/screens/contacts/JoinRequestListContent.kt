/*
 * Draws the pending join requests for one group as a Compose lambda: a header row with the request
 * count, then one row per entry in joinRequestsState. Both row buttons call handleJoinRequest with
 * the same shared states, and only the accept flag differs between them. handlingRequestState
 * works as a shared lock: while it holds a value, every row is drawn disabled, so no second action
 * can start until it returns to null. Because the list and the lock are MutableState, a change to
 * either one redraws the count and the rows.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary

import kotlinx.coroutines.CoroutineScope

/** Join-request section: a header with the pending count, then one row per request with accept and reject actions. */
internal class JoinRequestListContent(
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val handlingRequestState: MutableState<Long?>,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Reading joinRequestsState.value and handlingRequestState.value during composition is what
     * makes this content recompose when either state changes.
     */
    @Composable
    override operator fun invoke() {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("入群申请", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = TextMain)
            // The weighted spacer takes all leftover width, so the title stays on the left and the
            // count is pushed to the right edge.
            Spacer(Modifier.weight(1f))
            // The count is the list size at this composition, so three requests show 3; an empty
            // list shows 0 and no rows follow the header.
            Text(
                "${joinRequestsState.value.size} 条待处理",
                fontSize = 12.sp,
                color = TextSecondary,
            )
        }
        // A divider goes only before rows after the first, so n requests produce n - 1 dividers
        // and a single request has none.
        joinRequestsState.value.forEachIndexed { index, request ->
            if (index > 0) ManageDivider()
            // Rows stay disabled while any request is being handled.
            val enabled = handlingRequestState.value == null
            // Each pair of lambdas captures the request from this iteration, so a tap acts on that
            // row's item; accept = true and accept = false are the only difference between the two
            // calls.
            JoinRequestManageRow(
                request = request,
                enabled = enabled,
                onAccept = {
                    handleJoinRequest(
                        scope = scope,
                        handlingRequestState = handlingRequestState,
                        container = container,
                        groupId = groupId,
                        snack = snack,
                        joinRequestsState = joinRequestsState,
                        appState = appState,
                        detailState = detailState,
                        errorState = errorState,
                        request = request,
                        accept = true,
                    )
                },
                onReject = {
                    handleJoinRequest(
                        scope = scope,
                        handlingRequestState = handlingRequestState,
                        container = container,
                        groupId = groupId,
                        snack = snack,
                        joinRequestsState = joinRequestsState,
                        appState = appState,
                        detailState = detailState,
                        errorState = errorState,
                        request = request,
                        accept = false,
                    )
                },
            )
        }
    }
}
