/*
 * Adds the selected friends to a group, counts how many were newly added, shows a result message
 * if needed and then leaves the screen. On any exception it stays on the screen and shows an error
 * instead. The inviting flag is cleared on every path.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 提交邀请，按结果提示后返回 */
internal suspend fun submitInvites(container: AppContainer, groupId: Long, scope: CoroutineScope, nav: Navigator, snack: SnackbarHostState, selected: MutableState<Set<Long>>, membersHidden: MutableState<Boolean>, inviting: MutableState<Boolean>) {
    try {
        val ids = selected.value.toList()
        // addGroupMembers returns the whole member list, so members from before the call are left
        // out of the invited count.
        val before = if (membersHidden.value) emptySet() else container.social.groupDetail(groupId).members.map { it.user.id }.toSet()
        val result = container.social.addGroupMembers(groupId, ids)
        // A failed refresh is swallowed, so it cannot send a successful add into the error path.
        runCatching { container.appState.refreshConversations() }
        // Example: selected ids 1, 2 and 3, with 2 already in the group before the call, and a
        // result holding all three gives a count of 2. The message is then "invited 2, the other 1
        // already in the group".
        val invitedRealCount = if (membersHidden.value) 0 else result.count { it.user.id in ids && it.user.id !in before }
        val message =
            when {
                membersHidden.value -> "邀请已提交，已在群内的好友会自动跳过"
                invitedRealCount >= ids.size -> null
                invitedRealCount > 0 -> "已邀请 ${invitedRealCount} 人，其余 ${ids.size - invitedRealCount} 人已在群内"
                else -> "所选好友都已在群内，无需重复邀请"
            }
        if (message != null) {
            scope.launch { showInviteMessage(snack, message) }
            // The snackbar is launched separately so this call is not held until it is dismissed.
            // The pause gives it time to show before the screen pops.
            delay(1400)
        }
        nav.pop()
    } catch (e: Exception) {
        showInviteMessage(snack, e.message ?: "邀请失败，请稍后重试")
    } finally {
        inviting.value = false
    }
}
