/*
 * Renders the group-management entry in a group profile list. Tapping it pushes the GroupManage
 * route for groupId onto nav, and the click lambda is remembered for each nav and groupId pair.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

// 群资料页列表中的群管理入口项
internal class GroupManageItem(
    private val nav: Navigator,
    private val groupId: Long
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GroupManageEntry(
            onManage = remember(nav, groupId) {
                {
                    nav.push(Route.GroupManage(groupId))
                }
            }
        )
    }
}
