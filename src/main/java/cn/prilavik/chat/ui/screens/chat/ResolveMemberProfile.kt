/*
 * Suspending fallback for a member name without a known id: it asks the view model for the id,
 * then navigates to the profile or shows a snackbar.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

import cn.prilavik.chat.data.state.ChatViewModel
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/**
 * 由显示名解析成员 → 打开资料页；解析不到给个提示。
 */
internal suspend fun resolveMemberProfile(
    vm: ChatViewModel,
    name: String,
    nav: Navigator,
    groupId: Long?,
    snack: SnackbarHostState,
) {
    val uid = vm.memberIdByName(name)
    // A null or non-positive id counts as not found.
    if (uid != null && uid > 0) nav.push(Route.UserProfile(uid, groupId))
    else snack.showSnackbar("没有找到该成员的资料")
}
