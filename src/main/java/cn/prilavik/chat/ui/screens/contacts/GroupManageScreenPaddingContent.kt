/*
 * Builds the content slot for a scaffold on the group management screen, as a lambda that receives
 * the scaffold's inner padding. All screen state lives in MutableState holders owned by the
 * caller. The lambda reads them to pick a view and writes them from callbacks that run in the
 * given coroutine scope. Branch choice uses the `detail` snapshot passed in, while refresh
 * callbacks write fresh data into detailState. Dialogs for disbanding, leaving, transferring and
 * deleting the chat are only flagged open here, through their confirm states.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scaffold body of the group management screen: loading, error, banned or full detail view.
internal fun GroupManageScreenPaddingContent(
    groupId: Long,
    conversation: Conversation?,
    appState: AppState,
    container: AppContainer,
    nav: Navigator,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    detailState: MutableState<GroupDetail?>,
    joinRequestsState: MutableState<List<GroupJoinRequest>>,
    supportConnectingState: MutableState<Boolean>,
    disbandConfirmState: MutableState<Boolean>,
    leaveConfirmState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    handlingRequestState: MutableState<Long?>,
    transferOpenState: MutableState<Boolean>,
    settingsBusyState: MutableState<Boolean>,
    deleteChatConfirmState: MutableState<Boolean>,
    detail: GroupDetail?,
    isManager: Boolean,
    isOwner: Boolean,
    banned: Boolean,
    membersLocked: Boolean,
    memberCount: Int,
): @Composable (PaddingValues) -> Unit = { padding: PaddingValues ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding),
            ) {
                // Branch order matters: the first two branches fire only while no detail has
                // loaded, so a later refresh that is loading or failing keeps the current detail
                // on screen instead of replacing it.
                when {
                    // The full-screen spinner appears only on first load; once a detail exists,
                    // refreshes show the pull indicator instead.
                    loadingState.value && detail == null -> LoadingState()

                    // The non-null check on errorState makes the `!!` below hold for this
                    // composition.
                    errorState.value != null && detail == null -> {
                        ErrorState(
                            message = errorState.value!!,
                            onRetry = {
                                scope.launch {
                                    // Retry re-runs the screen's initial load with the same state
                                    // holders, so its result reaches the loading, error, detail
                                    // and join-request states directly.
                                    load(
                                        loadingState,
                                        container,
                                        groupId,
                                        appState,
                                        snack,
                                        detailState,
                                        joinRequestsState,
                                        errorState,
                                    )
                                }
                            },
                        )
                    }

                    // Neither loading nor failed, but still no detail: the padded box is left
                    // empty rather than showing a blank detail view.
                    detail == null -> Unit

                    // From here on `detail` is smart-cast to non-null, because it is a read-only
                    // parameter checked in the branch above.
                    banned -> {
                        // A banned group shows a reduced view that only offers disband, leave or
                        // contacting support; disband and leave just open their confirm dialogs.
                        BannedManageContent(
                            detail = detail,
                            isOwner = isOwner,
                            supportConnecting = supportConnectingState.value,
                            onRequestDisband = {
                                disbandConfirmState.value = true
                            },
                            onRequestLeave = {
                                leaveConfirmState.value = true
                            },
                            onContactSupport =
                                {
                                    scope.launch {
                                        // Failures from opening the support chat or navigating are
                                        // caught here and reported in the snackbar, with the
                                        // fallback text passed to formatApiError.
                                        runCatching {
                                            // The busy flag is set inside the launched coroutine,
                                            // so repeated taps can still start more than one
                                            // request before recomposition disables anything.
                                            supportConnectingState.value = true
                                            val conv = container.messageRepository.openSupportChat()
                                            // Navigation happens only after the repository returns
                                            // a conversation, using that conversation's id.
                                            nav.openChat(conv.id)
                                        }.onFailure { err ->
                                            snack.showSnackbar(
                                                formatApiError(err, "连接官方客服失败"),
                                            )
                                        }
                                        // Reached after either outcome, so the busy flag is
                                        // cleared on success as well as failure.
                                        supportConnectingState.value = false
                                    }
                                },
                        )
                    }

                    else -> {
                        // Pull-to-refresh wraps the full detail body; its indicator is driven by
                        // refreshingState rather than loadingState, so the loading branch above
                        // never triggers on refresh.
                        PullRefreshBox(
                            refreshing = refreshingState.value,
                            onRefresh = {
                                scope.launch {
                                    // The indicator turns on before any network call and is
                                    // cleared at the end of the coroutine whatever the outcome.
                                    refreshingState.value = true
                                    runCatching {
                                        // The fetched detail is written to shared state first, so
                                        // the join-request reload below sees the new detail
                                        // instead of the captured snapshot.
                                        detailState.value =
                                            container.groupRepository.getGroupDetail(groupId)
                                        // The local group copy is synced only for a positive uid;
                                        // a uid of 0 skips the sync but the remote detail is still
                                        // shown.
                                        if (appState.uid > 0) {
                                            container.groupRepository.syncLocalGroupFromDetail(
                                                appState.uid,
                                                groupId,
                                            )
                                        }
                                        // Join requests reload in the same runCatching, so a
                                        // failure here also marks the whole refresh as failed.
                                        reloadJoinRequestsIfManager(
                                            container = container,
                                            groupId = groupId,
                                            detail = detailState.value,
                                            requestsState = joinRequestsState,
                                            errorState = errorState,
                                        )
                                    }.onSuccess {
                                        // A full successful refresh clears any earlier error; a
                                        // failure stores a message, but because detail exists the
                                        // screen stays on the detail view.
                                        errorState.value = null
                                    }.onFailure { err ->
                                        errorState.value = formatApiError(err, "刷新失败")
                                    }
                                    // Runs after success or failure, so the pull indicator never
                                    // stays spinning after a caught error.
                                    refreshingState.value = false
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // The detail body gets current values plus callbacks that write back
                            // into the caller's states; it never owns those states itself.
                            GroupDetailBody(
                                detail = detail,
                                isManager = isManager,
                                isOwner = isOwner,
                                membersLocked = membersLocked,
                                memberCount = memberCount,
                                groupId = groupId,
                                nav = nav,
                                container = container,
                                scope = scope,
                                snack = snack,
                                joinRequests = joinRequestsState.value,
                                handlingRequestId = handlingRequestState.value,
                                onRequestsChanged = { rows ->
                                    joinRequestsState.value = rows
                                },
                                onReloadJoinRequests = {
                                    scope.launch {
                                        // Reloads only the join-request list, without the refresh
                                        // indicator, for use after a request is handled.
                                        runCatching {
                                            // It receives the latest stored detail, not the
                                            // parameter snapshot, so it reflects any refresh that
                                            // has finished since this lambda was built.
                                            reloadJoinRequestsIfManager(
                                                container = container,
                                                groupId = groupId,
                                                detail = detailState.value,
                                                requestsState = joinRequestsState,
                                                errorState = errorState,
                                            )
                                        }.onSuccess {
                                            // Success clears the error message, the same as a full
                                            // pull refresh.
                                            errorState.value = null
                                        }.onFailure { err ->
                                            errorState.value = formatApiError(err, "加载失败")
                                        }
                                    }
                                },
                                onDetailRefresh = {
                                    scope.launch {
                                        // Unlike the pull refresh, this path neither reloads join
                                        // requests nor clears errorState on success, and it shows
                                        // no indicator.
                                        runCatching {
                                            detailState.value =
                                                container.groupRepository.getGroupDetail(groupId)
                                            if (appState.uid > 0) {
                                                // The same uid guard applies: the local copy is
                                                // synced only when a positive uid is known.
                                                container.groupRepository.syncLocalGroupFromDetail(
                                                    appState.uid,
                                                    groupId,
                                                )
                                            }
                                        }.onFailure { err ->
                                            errorState.value = formatApiError(err, "刷新失败")
                                        }
                                    }
                                },
                                onDissolved = { nav.popBackStack() },
                                onLeftGroup = { nav.backToHome(bottomTabRoute = Route.Contacts.route) },
                                onOpenTransfer = {
                                    transferOpenState.value = true
                                },
                                settingsBusy = settingsBusyState.value,
                                onSettingsBusyChange = { settingsBusyState.value = it },
                                conversation = conversation,
                                chatBackgroundLabel = chatBackgroundLabelCn(conversation),
                                onChangeBackground = {
                                    nav.push(Route.ChatBackground.create(groupId))
                                },
                                onDeleteChat = {
                                    deleteChatConfirmState.value = true
                                },
                                disbandConfirmOpen = disbandConfirmState.value,
                                onDisbandConfirmChange = {
                                    disbandConfirmState.value = it
                                },
                                leaveConfirmOpen = leaveConfirmState.value,
                                onLeaveConfirmChange = {
                                    leaveConfirmState.value = it
                                },
                            )
                        }
                    }
                }
            }
        }
