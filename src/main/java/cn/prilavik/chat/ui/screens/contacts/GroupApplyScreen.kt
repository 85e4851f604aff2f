/*
 * Shows a group's profile to a user who is not a member, and lets them either join at once or send
 * a join request with a message. The screen starts from the values the caller passed in. It then
 * fetches a group preview once per groupId and uses the preview's fields wherever they are set.
 * The group's flags pick one banner and decide whether the button is enabled, and the approval
 * flag picks which path the button takes. The pending, applying and joining flags are kept in
 * remembered state, so they start over when the screen leaves composition.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.PrilavikButton
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft

import kotlinx.coroutines.launch

@Composable
fun GroupApplyScreen(
    container: AppContainer,
    nav: Navigator,
    groupId: Long,
    name: String,
    prettyId: String,
    memberCount: Int,
    initiallyPending: Boolean,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val appState = container.appState
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf(initiallyPending) }
    val applying = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    val showMessageDialog = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<GroupDetail?>(null) }

    // A failed preview is swallowed and detail stays null, so the screen keeps the caller's values
    // and the approval-required default. Keying on groupId fetches again if the id changes.
    LaunchedEffect(groupId) { runCatching { container.social.groupPreview(groupId) }.onSuccess { detail.value = it } }

    val g = detail.value?.group
    // Until the group details are loaded, joining is assumed to need approval.
    val requiresApproval = g?.joinApproval ?: true
    val groupInvalid = g?.banned == true
    // Only an actual member-limit overflow blocks joining; an expired owner VIP alone does not.
    val limitExceeded = g?.vipLimitExceeded == true
    // A zero or negative count from the preview falls back to the caller's count. For example, a
    // preview count of 0 with memberCount 12 shows 12.
    val effectiveMemberCount = g?.memberCount?.takeIf { it > 0 } ?: memberCount
    val effectiveName = g?.name?.takeIf { it.isNotBlank() } ?: name
    val effectivePrettyId = g?.prettyId?.takeIf { it.isNotBlank() } ?: prettyId
    val avatar = g?.avatar.orEmpty()

    PageScaffold("群聊资料", onBack = { nav.pop() }, snackbarHostState = snackbarHostState) {
        GroupCircleInfoCard(
            name = effectiveName,
            prettyId = effectivePrettyId,
            avatar = avatar,
            memberCount = effectiveMemberCount,
        )
        Column(Modifier.fillMaxWidth().weight(1f).padding(14.dp)) {
            // Only the first matching case shows, so a banned group gets the danger banner even
            // when it is also over the limit or pending.
            when {
                groupInvalid -> ApplyAlertBanner("群聊已被限制或封禁，无法申请加入", isDanger = true)
                limitExceeded -> ApplyAlertBanner("群聊成员数量已超上限，暂不可加入")
                pending.value -> ApplyAlertBanner("群主或管理员正在审核中")
                else -> ApplyAlertBanner(if (requiresApproval) "需要群主同意后才可加入群聊" else "当前群聊允许直接加入")
            }
            Spacer(Modifier.weight(1f))
            PrilavikButton(
                text = "提交入群申请",
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                enabled = !groupInvalid && !limitExceeded && !pending.value && !applying.value,
                loading = applying.value,
            ) {
                // When approval is needed, the tap only opens the message dialog, and the request
                // is sent from its onConfirm.
                if (requiresApproval) {
                    showMessageDialog.value = true
                } else {
                    if (!joining.value) {
                        joining.value = true
                        scope.launch {
                            try {
                                val conversation = container.social.joinGroup(groupId)
                                // The conversation list is refreshed before the route switches to
                                // the chat for the conversation that joinGroup returned.
                                appState.refreshConversations()
                                nav.replace(Route.Chat(conversation.id))
                            } catch (e: Exception) {
                                // Shows the exception's own message when it has one, and otherwise
                                // a generic failure text.
                                snackbarHostState.showSnackbar(e.message ?: "加入失败，请稍后重试")
                            } finally {
                                joining.value = false
                            }
                        }
                    }
                }
            }
        }
    }
    if (showMessageDialog.value) {
        InputDialog(
            title = "申请加入群聊",
            label = "我想加入群聊",
            placeholder = "填写申请留言",
            onDismiss = { showMessageDialog.value = false },
            confirmText = "发送申请",
            onConfirm = { message ->
                showMessageDialog.value = false
                if (!applying.value && !pending.value) {
                    // The guard above skips a second request while one is in flight or after one
                    // has succeeded. Setting applying disables the button and shows its loading
                    // state.
                    applying.value = true
                    scope.launch {
                        try {
                            container.social.requestJoinGroup(groupId, message)
                            // Pending is set only after the request succeeds, which disables the
                            // button and switches the banner to the review notice. On failure it
                            // stays false, so the user can try again.
                            pending.value = true
                            snackbarHostState.showSnackbar("申请已发送，等待群主或管理员处理")
                        } catch (e: Exception) {
                            snackbarHostState.showSnackbar(e.message ?: "申请失败，请稍后重试")
                        } finally {
                            // Cleared in finally so that the loading state ends after both success
                            // and failure.
                            applying.value = false
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws a full-width tinted strip. The danger variant uses the danger color at 10% alpha as the
 * background and the full danger color for the text, and the default uses the orange pair. The
 * padding before background acts as an outer margin, and the padding after it spaces the text
 * inside.
 */
@Composable
private fun ApplyAlertBanner(text: String, isDanger: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)
            .background(if (isDanger) danger.copy(alpha = 0.1f) else orangeSoft)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = if (isDanger) danger else orangeDeep,
            fontSize = 11.5.sp,
            lineHeight = 17.sp,
        )
    }
}
