/*
 * Callback that pushes the group-notice route for a group id, ignoring invalid ids.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class GroupNoticeOpener(private val nav: Navigator) : (Long) -> Unit {
    override fun invoke(groupId: Long) {
        // Ids of zero or below, such as 0 or -1, push nothing.
        if (groupId > 0L) {
            nav.push(Route.GroupNotice(groupId))
        }
    }
}
