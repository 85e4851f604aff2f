/*
 * Opens the profile page for a tapped member id, unless member info is locked, in which case it
 * only shows a snackbar.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 点聊天里某位成员 → 按 id 打开资料页
// 群成员信息设了隐藏（membersLocked）→ 不跳资料，只给提示
internal class MemberProfileClickHandler(
    private val membersLocked: Boolean,
    private val scope: CoroutineScope,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
) : (Long) -> Unit {
    override fun invoke(uid: Long) {
        // A non-positive id does nothing. Unlike the name-based path, this route is pushed without
        // a group id.
        if (membersLocked) scope.launch { showHiddenMembersSnackbar(snack) }
        else if (uid > 0) nav.push(Route.UserProfile(uid))
    }
}
