/*
 * Renders one tappable discover row with a gift icon. Tapping it pushes the invite route onto the
 * navigator.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.runtime.Composable
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

@Composable
fun DiscoverInviteContent(nav: Navigator) {
    DiscoverRow(
        icon = Icons.Filled.CardGiftcard,
        title = "邀请好友",
        desc = "邀请好友注册，领会员与靓号奖励",
        onClick = { nav.push(Route.Invite) }
    )
}
