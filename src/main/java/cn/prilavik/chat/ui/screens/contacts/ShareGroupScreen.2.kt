/*
 * Shows a modal for sharing a group with friends, capped at a server-configured count.
 * ShareGroupDialog loads that cap and the friend list once per groupId and keeps the selection as
 * a set of user ids. It renders ShareGroupDialogContent inside a rounded Surface and passes it
 * that state plus toggle and share callbacks. A share sends all selected ids in one shareGroup
 * call, reports the sent count and the names of failed friends through onShared, and then
 * dismisses. ShareSectionHeader and FriendShareRow are the header and checkbox-row pieces, and
 * each row sends both of its click targets to one callback.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.launch

@Composable
fun ShareGroupDialog(
    container: AppContainer,
    groupId: Long,
    onDismiss: () -> Unit,
    onShared: (sentCount: Int, failedNames: List<String>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val conversations by container.appState.conversations.collectAsStateWithLifecycle()
    val me by container.appState.user.collectAsStateWithLifecycle()

    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf(setOf<Long>()) }
    // Used as the cap only until publicConfig answers; if that call fails, the cap stays at 10.
    var maxShareCount by remember { mutableStateOf(10) }
    var sharing by remember { mutableStateOf(false) }

    // Keyed on groupId, so both loads run again if the dialog is reused for another group. The two
    // calls run one after the other, and loading turns false whether either of them failed.
    LaunchedEffect(groupId) {
        runCatching { container.wallet.publicConfig() }
            .onSuccess { cfg -> maxShareCount = cfg.groupShareMaxCount.coerceIn(1, 50) }
        runCatching { container.social.friends() }
            .onSuccess { friends = it; error = null }
            .onFailure { error = it.message ?: "加载好友失败" }
        loading = false
    }

    // Deselecting is checked first so a friend can always be removed, even when the cap is
    // reached.
    fun toggle(friend: Friend) {
        val id = friend.user.id
        if (id in selected) {
            selected = selected - id
            return
        }
        // With a cap of 10 and 10 ids already chosen, the eleventh tap shows the toast and changes
        // nothing.
        if (selected.size >= maxShareCount) {
            showCreamToast(context, "最多选择 $maxShareCount 位好友")
            return
        }
        selected = selected + id
    }

    fun share() {
        // The sharing flag blocks a second request while one is in flight, and an empty selection
        // is never sent.
        if (sharing || selected.isEmpty()) return
        sharing = true
        scope.launch {
            try {
                val result = container.social.shareGroup(groupId, selected.toList())
                // Maps the failed ids back to display names through the loaded friends, so a
                // failed id that is not in that list is left out of the names.
                val failedNames = friends.filter { it.user.id in result.failed }.map { it.displayName }
                // onShared runs before onDismiss, so the caller gets the result while the dialog
                // is still in the tree.
                onShared(result.sent, failedNames)
                onDismiss()
            } catch (e: Exception) {
                // On failure the dialog stays open with its selection intact, so the user can try
                // again.
                showCreamToast(context, e.message ?: "分享失败，请稍后重试")
            } finally {
                // Runs on success and on failure, so the send button and dismissal are always
                // re-enabled.
                sharing = false
            }
        }
    }

    // While a share is in flight, back presses, outside taps and dismiss requests are all ignored,
    // so the request cannot lose its dialog midway.
    Dialog(
        onDismissRequest = { if (!sharing) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !sharing,
            dismissOnClickOutside = !sharing
        )
    ) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = cardWhite,
            modifier = Modifier.fillMaxWidth()
        ) {
            ShareGroupDialogContent(
                context = context,
                loading = loading,
                error = error,
                friends = friends,
                me = me,
                conversations = conversations,
                selected = selected,
                maxShareCount = maxShareCount,
                onDismiss = onDismiss,
                sharing = sharing,
                onToggle = { toggle(it) },
                onShare = { share() }
            )
        }
    }
}

@Composable
internal fun ShareSectionHeader(title: String, subtitle: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 6.dp, end = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = textMain,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(6.dp))
        Text(
            subtitle,
            color = textSecondary,
            fontSize = 10.sp
        )
    }
}

@Composable
internal fun FriendShareRow(
    friend: Friend,
    checked: Boolean,
    signature: String? = null,
    onClick: () -> Unit
) {
    val user = friend.user
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row click and the checkbox both call onClick, so the caller's single toggle handles
        // either tap and the checkbox never keeps its own state.
        Checkbox(
            checked = checked,
            onCheckedChange = { onClick() },
            colors = CheckboxDefaults.colors(
                checkedColor = orange,
                uncheckedColor = textSecondary
            )
        )
        Avatar(user.avatar, friend.displayName, 38.dp, cornerRadius = 11.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            PremiumName(
                name = friend.displayName,
                vipLevel = user.activeVipLevel,
                pretty = user.prettyId,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // A non-blank override line wins over the user's own signature
            val line = signature?.takeIf { it.isNotBlank() } ?: user.signature
            // When both the override and the user's signature are blank, the name stands alone
            // with no spacer.
            if (line.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    line,
                    color = textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The divider sits outside the Row, so it spans the full width below every row, and the
    // clickable area does not include it.
    HorizontalDivider(thickness = 0.5.dp, color = divider)
}
