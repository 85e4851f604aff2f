/*
 * Turns a tapped member name into one of three outcomes: a hidden-members notice, a direct profile
 * push when the id is already known, or an asynchronous lookup through resolveMemberProfile.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.state.ChatViewModel
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 点成员名 → 打开其资料页。
// ID 优先用 mentionTargets 里按名匹配到的，
// 对不上才走 vm.memberIdByName；仍解析不到给提示。
internal class MemberMentionHandler(
    private val membersLocked: Boolean,
    private val scope: CoroutineScope,
    private val mentionTargets: List<MentionTarget>,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
    private val conversationState: State<Conversation?>,
    private val vm: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // 群成员信息设了隐藏 → 资料页不给查，只给提示
        if (membersLocked) {
            scope.launch { showHiddenMembersSnackbar(snack) }
            return
        }
        // The group id is passed on only for group conversations; for a non-group or null
        // conversation it stays null.
        val groupId = conversationState.value?.takeIf { it.isGroup() }?.groupId
        // The first target whose name is exactly equal wins. No match, or an id of 0 or less,
        // falls through to the view-model lookup.
        val uid = mentionTargets.firstOrNull { it.name == name }?.userId
        if (uid != null && uid > 0) nav.push(Route.UserProfile(uid, groupId))
        else scope.launch { resolveMemberProfile(vm, name, nav, groupId, snack) }
    }
}
