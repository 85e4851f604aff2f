/*
 * Draws the group info screen's content area inside the scaffold padding, picking one of four
 * views from the caller's loading, detail and error holders. With no detail yet it shows a spinner
 * while loading, or an error with a retry that calls retryGroupLoad. A banned group shows
 * BannedGroupInfo. Any other detail goes into a pull-to-refresh box that calls refreshGroup and
 * hosts MemberInfoContent. Once a detail exists it outranks loading and error, so a failed refresh
 * leaves the old detail on screen. The MutableState fields are shared with the caller, so writes
 * here, such as setting a confirm flag, reach the dialogs that read them.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群聊信息页内容区：首次加载中、加载失败（可重试）、群已封禁、正常详情（下拉刷新）四种状态。
 */
internal class GroupInfoScreenBody(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val meId: Long,
    private val nav: Navigator,
    private val loading: MutableState<Boolean>,
    private val gi: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
    private val supportConnecting: MutableState<Boolean>,
    private val disbandConfirm: MutableState<Boolean>,
    private val leaveConfirm: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val conversation: Conversation?,
    private val editName: MutableState<Boolean>,
    private val editNotice: MutableState<Boolean>,
    private val settingsBusy: MutableState<Boolean>,
    private val viewNotice: MutableState<Boolean>,
    private val deleteChatConfirm: MutableState<Boolean>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * Called by Compose with the scaffold padding, the composer and a change mask that says
     * whether padding is known to have changed.
     */
    @Composable
    override fun invoke(
        padding: PaddingValues,
        composer: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        // Bits 0b0110 both clear mean the caller did not say whether padding changed, so the
        // composer compares it and records 0b0100 for changed or 0b0010 for unchanged.
        if (`$changed` and 0b0110 == 0) {
            `$changed` = `$changed` or if (composer.changed(padding)) 0b0100 else 0b0010
        }
        // Skipping happens only when the masked bits equal 0b10010 and the composer allows it. For
        // example, $changed = 0b10010 with skipping true jumps to skipToGroupEnd, while 0b10100
        // (padding changed) runs the body again.
        if (`$changed` and 0b10011 != 0b10010 || !composer.skipping) {
            if (isTraceInProgress()) {
                // Trace start and end are both gated on isTraceInProgress, so one is never emitted
                // without the other.
                traceEventStart(-1000575415, `$changed`, -1, "cn.prilavik.chat.ui.screens.contacts.GroupInfoScreen.<anonymous> (GroupInfoScreen.kt:403)")
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // Branch order matters: the loading and error views apply only while gi is null,
                // so a held detail always wins.
                when {
                    loading.value && gi.value == null -> LoadingState()
                    error.value != null && gi.value == null -> {
                        // The non-null assertion on error.value cannot fail here because the
                        // branch condition has just checked it.
                        ErrorState(
                            message = error.value!!,
                            onRetry = {
                                scope.launch {
                                    // Retry runs in the screen scope rather than in composition,
                                    // and it gets the loading holder, unlike pull-to-refresh,
                                    // which gets refreshing.
                                    retryGroupLoad(
                                        loading = loading,
                                        container = container,
                                        groupId = groupId,
                                        appState = appState,
                                        snack = snack,
                                        gi = gi,
                                        joinRequests = joinRequests,
                                        errorLoad = error
                                    )
                                }
                            },
                        )
                    }

                    // Checked before the plain detail branch, so a banned group never reaches the
                    // member content.
                    gi.value?.group?.banned == true -> {
                        val r = gi.value!!
                        // Delete is offered to the owner by role or by ownerId. For example,
                        // myRole "member" with ownerId equal to meId still counts.
                        BannedGroupInfo(
                            g = r.group,
                            canDelete = r.myRole == "owner" || r.group.ownerId == meId,
                            connecting = supportConnecting.value,
                            onDeleteLocal = { disbandConfirm.value = true },
                            onLeave = { leaveConfirm.value = true },
                            onContactSupport = BannedGroupAction(scope, supportConnecting, container, nav, snack),
                        )
                    }

                    gi.value != null -> {
                        val r = gi.value!!
                        // Same owner rule as the banned view; adminSet also includes the owner, so
                        // an owner always has admin rights.
                        val owner = r.myRole == "owner" || r.group.ownerId == meId
                        val adminSet = owner || r.myRole == "admin"
                        PullRefreshBox(
                            refreshing = refreshing.value,
                            onRefresh = {
                                scope.launch {
                                    // Passing refreshing here drives the PullRefreshBox indicator
                                    // instead of the full-screen spinner.
                                    refreshGroup(
                                        refreshing = refreshing,
                                        container = container,
                                        groupId = groupId,
                                        appState = appState,
                                        snack = snack,
                                        gi = gi,
                                        joinRequests = joinRequests,
                                        errorLoad = error
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            content = MemberInfoContent(
                                r = r,
                                owner = owner,
                                adminSet = adminSet,
                                context = context,
                                scope = scope,
                                nav = nav,
                                groupId = groupId,
                                meId = meId,
                                conversation = conversation,
                                container = container,
                                appState = appState,
                                gi = gi,
                                snack = snack,
                                joinRequests = joinRequests,
                                editName = editName,
                                editNotice = editNotice,
                                settingsBusy = settingsBusy,
                                error = error,
                                viewNotice = viewNotice,
                                deleteChatConfirm = deleteChatConfirm,
                                disbandConfirm = disbandConfirm,
                                leaveConfirm = leaveConfirm,
                            ),
                        )
                    }

                    else -> {}
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the output from the last composition is kept as it was.
            composer.skipToGroupEnd()
        }
    }
}
