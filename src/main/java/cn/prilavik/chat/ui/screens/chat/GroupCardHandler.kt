/*
 * Routes a tapped group card. If a group conversation with the same id is already in the app's
 * conversation list, it opens that group through the callback; otherwise it pushes the apply
 * route.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.GroupCardPayload
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

// 分享群名片的卡片：已在群里直接打开该群聊；没入群 → 进预览申请页
internal class GroupCardHandler(
    private val appState: AppState,
    private val onOpenGroupCard: (Long) -> Unit,
    private val nav: Navigator,
) : (GroupCardPayload) -> Unit {
    override fun invoke(payload: GroupCardPayload) {
        val gid = payload.groupId
        // A group id of zero or below does nothing at all.
        if (gid > 0) {
            val inGroup = appState.conversations.value
                .firstOrNull { it.isGroup() && it.groupId == gid }
            if (inGroup != null) {
                onOpenGroupCard(gid)
                return
            }
            // The card's name, pretty id and member count are passed along, with false as the last
            // argument.
            nav.push(
                Route.GroupApply(
                    gid,
                    payload.name,
                    payload.prettyId,
                    payload.memberCount,
                    false,
                )
            )
        }
    }
}
