/*
 * Renders the body of a group member settings screen and picks exactly one view inside a padded
 * box: loading, hidden member, hard error, or the member's settings. Screen state lives in
 * MutableState holders owned by the caller. This body reads them while composing, and its click
 * handlers and the action objects (NicknameSaveAction, MuteAction, AdminToggleAction) write to
 * them, so each write recomposes the view. Permission flags and nicknameChanged arrive as plain
 * values, so they also serve as remember keys to rebuild handlers when they change. The retry path
 * launches a reload in the caller's scope and returns at once.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain Boolean fields are fixed for one instance, while every MutableState field is shared with
 * the caller and read live at each recomposition, so the caller must build a new instance to
 * change a permission or nicknameChanged.
 */
internal class GroupMemberSettingsBody(
    private val data: GroupDetail?,
    private val member: GroupMember?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val userId: Long,
    private val loadingState: MutableState<Boolean>,
    private val memberHiddenState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val savedNicknameState: MutableState<String>,
    private val nicknameDirtyState: MutableState<Boolean>,
    private val nicknameInputState: MutableState<String>,
    private val isSelf: Boolean,
    private val canEditNickname: Boolean,
    private val nicknameChanged: Boolean,
    private val appState: AppState,
    private val canMute: Boolean,
    private val canToggleAdmin: Boolean,
    private val canRemove: Boolean,
    private val savingNicknameState: MutableState<Boolean>,
    private val mutingState: MutableState<Boolean>,
    private val adminBusyState: MutableState<Boolean>,
    private val blacklistBusyState: MutableState<Boolean>,
    private val removingState: MutableState<Boolean>,
    private val blacklistOpenState: MutableState<Boolean>,
    private val removeConfirmState: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable, for example
     * body(padding), with the scaffold's inner padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The spinner shows only while nothing has loaded yet, so a reload that sets
            // loadingState with data already present keeps the current content on screen.
            if (loadingState.value && data == null) {
                LoadingState()
            } else if (memberHiddenState.value) {
                EmptyState(
                    icon = Icons.Filled.PersonOff,
                    title = "该成员信息已隐藏",
                    description = "该群开启了成员信息隐藏，无法查看该成员的群资料",
                )
            } else if (errorState.value != null && (data == null || member == null)) {
                // An error replaces the content only when data or member is missing; with both
                // present the error is ignored here and the settings stay visible. The non-null
                // assertion rests on the branch condition just checked.
                val hardError = errorState.value!!
                // The retry lambda is rebuilt only when scope, container, groupId or userId
                // change; the state holders it passes come from this instance's fields.
                val onRetryLambda = remember(scope, container, groupId, userId) {
                    {
                        launchErrorRetry(
                            scope,
                            loadingState,
                            container,
                            groupId,
                            snack,
                            detailState,
                            userId,
                            memberHiddenState,
                            savedNicknameState,
                            nicknameDirtyState,
                            nicknameInputState,
                            errorState
                        )
                    }
                }
                ErrorState(
                    message = hardError,
                    onRetry = onRetryLambda,
                )
            } else if (member != null) {
                // If no earlier branch matches and member is still null, for example data loaded
                // with no error but no matching member, the box stays empty.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp),
                ) {
                    Spacer(modifier = Modifier.height(12.dp))

                    MemberHeaderCard(
                        member = member,
                        isSelf = isSelf,
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    val nicknameDraft = nicknameInputState.value
                    val nicknameEnabled = canEditNickname && !savingNicknameState.value
                    // Save is offered only when the nickname is editable, the draft differs from
                    // the saved value and no save is running; while saving is true the field is
                    // disabled and save is hidden together.
                    val nicknameSaveEnabled = canEditNickname && nicknameChanged && !savingNicknameState.value
                    val nicknameSaving = savingNicknameState.value
                    // Remembered without keys, this handler keeps the holders from its first
                    // composition. It marks the draft dirty on every change, even when the text is
                    // edited back to the saved value.
                    val onNicknameChange = remember {
                        { value: String ->
                            nicknameInputState.value = value
                            nicknameDirtyState.value = true
                        }
                    }
                    // canEditNickname and nicknameChanged are keys because NicknameSaveAction
                    // takes them as values; without them the handler would keep the flags from the
                    // composition that first built it.
                    val onNicknameSave = remember(
                        canEditNickname,
                        nicknameChanged,
                        scope,
                        container,
                        groupId,
                        userId,
                        appState
                    ) {
                        // The NicknameSaveAction is used directly as the save click handler.
                        NicknameSaveAction(
                            canEditNickname,
                            nicknameChanged,
                            scope,
                            savingNicknameState,
                            container,
                            groupId,
                            userId,
                            snack,
                            nicknameInputState,
                            savedNicknameState,
                            nicknameDirtyState,
                            appState,
                            detailState,
                            memberHiddenState,
                            errorState
                        )
                    }
                    NicknameCard(
                        draft = nicknameDraft,
                        enabled = nicknameEnabled,
                        showSave = nicknameSaveEnabled,
                        saving = nicknameSaving,
                        onDraftChange = onNicknameChange,
                        onSave = onNicknameSave,
                    )

                    // The mute, admin and removal sections appear only for another member, never
                    // on one's own entry.
                    if (!isSelf) {
                        if (canMute) {
                            Spacer(modifier = Modifier.height(12.dp))
                            // This is the in-progress flag for a mute request, not whether the
                            // member is muted; MuteCard reads the muted status from member.
                            val muted = mutingState.value
                            // canMute is a key for the same reason as the nickname save:
                            // MuteAction takes it as a value, not a state.
                            val onMute = remember(canMute, scope, container, groupId, userId, appState) {
                                MuteAction(
                                    canMute,
                                    scope,
                                    mutingState,
                                    container,
                                    groupId,
                                    userId,
                                    snack,
                                    appState,
                                    detailState,
                                    memberHiddenState,
                                    savedNicknameState,
                                    nicknameDirtyState,
                                    nicknameInputState,
                                    errorState
                                )
                            }
                            MuteCard(
                                member = member,
                                muting = muted,
                                onMute = onMute,
                            )
                        }

                        if (canToggleAdmin) {
                            Spacer(modifier = Modifier.height(12.dp))
                            // The role comes from the loaded member, not from adminBusyState, so
                            // the card shows the new role only after detailState is refreshed with
                            // new member data.
                            val isAdmin = member.isAdminRole
                            val adminBusy = adminBusyState.value
                            // canToggleAdmin is keyed for the same reason as canMute, since
                            // AdminToggleAction receives it as a plain value.
                            val onToggleAdmin = remember(canToggleAdmin, scope, container, groupId, userId, appState) {
                                AdminToggleAction(
                                    canToggleAdmin,
                                    scope,
                                    adminBusyState,
                                    container,
                                    groupId,
                                    userId,
                                    snack,
                                    appState,
                                    detailState,
                                    memberHiddenState,
                                    savedNicknameState,
                                    nicknameDirtyState,
                                    nicknameInputState,
                                    errorState
                                )
                            }
                            AdminCard(
                                isAdmin = isAdmin,
                                busy = adminBusy,
                                onToggleAdmin = onToggleAdmin,
                            )
                        }

                        if (canRemove) {
                            Spacer(modifier = Modifier.height(12.dp))
                            // blacklistBusy and removing track the two separate removal operations
                            // shown on this card.
                            val removeBusy = blacklistBusyState.value
                            val removeInProgress = removingState.value
                            val removeDescription = if (removeBusy) "正在处理…" else "拉黑后该成员无法重新申请入群"
                            // Both buttons are disabled while either operation runs, so only one
                            // runs at a time. Each description shows progress only for its own
                            // operation: with removing true, the blacklist button is disabled but
                            // keeps its normal text.
                            val removeEnabled = !removeBusy && !removeInProgress
                            // Clicking starts no request here; it only sets a flag that the caller
                            // holds, and the caller decides what to show next.
                            val onOpenBlacklist = remember {
                                { blacklistOpenState.value = true }
                            }
                            val removeOnlyDescription = if (removeInProgress) "正在处理…" else "仅移出当前群聊，不影响拉黑状态"
                            val removeOnlyEnabled = !removeBusy && !removeInProgress
                            // Keyless remember is enough here because the lambda only writes a
                            // holder that stays the same for this instance.
                            val onOpenRemoveConfirm = remember {
                                { removeConfirmState.value = true }
                            }
                            DangerCard(
                                mainTitle = "拉黑并移出群聊",
                                mainDescription = removeDescription,
                                mainEnabled = removeEnabled,
                                onMainClick = onOpenBlacklist,
                                showSecondary = true,
                                secondaryTitle = "移出本群",
                                secondaryDescription = removeOnlyDescription,
                                secondaryEnabled = removeOnlyEnabled,
                                onSecondaryClick = onOpenRemoveConfirm,
                            )
                        }
                    }

                    // This spacer leaves room below the last card when the column is scrolled to
                    // the end.
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    /**
     * Starts reloadGroupMemberWithLoading in the given scope and returns at once; the caller does not wait for the
     * reload.
     */
    private fun launchErrorRetry(
        scope: CoroutineScope,
        loadingState: MutableState<Boolean>,
        container: AppContainer,
        groupId: Long,
        snack: SnackbarHostState,
        detailState: MutableState<GroupDetail?>,
        userId: Long,
        memberHiddenState: MutableState<Boolean>,
        savedNicknameState: MutableState<String>,
        nicknameDirtyState: MutableState<Boolean>,
        nicknameInputState: MutableState<String>,
        errorState: MutableState<String?>,
    ) {
        // The reload runs in the caller's scope, so it is cancelled with that scope, and a second
        // tap can start a second reload alongside the first.
        scope.launch {
            // The parameters shadow the fields of the same names, so the arguments given here are
            // used, and the call site passes the same holders from this instance.
            reloadGroupMemberWithLoading(
                loadingState,
                container,
                groupId,
                snack,
                detailState,
                userId,
                memberHiddenState,
                savedNicknameState,
                nicknameDirtyState,
                nicknameInputState,
                errorState
            )
        }
    }
}
