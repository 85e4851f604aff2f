/*
 * Click handler for an invite record row that opens the invited user's profile.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

// 点击邀请记录：user.id > 0 时跳转受邀人资料。
class InviteRecordClick(private val record: InviteRecord, private val nav: Navigator) : () -> Unit {
    override fun invoke() {
        // Ids of 0 or below push nothing, so a click on such a row does nothing.
        if (record.user.id > 0L) nav.push(Route.UserProfile(record.user.id))
    }
}
