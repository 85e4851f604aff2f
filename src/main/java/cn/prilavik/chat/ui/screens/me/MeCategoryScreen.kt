/*
 * Shows one "me" sub-menu whose rows depend on the given category kind, and can lay an account
 * switcher over it. MeCategoryScreen builds a fixed list of MeMenuItem entries for the kind and
 * passes it to MeMenuCard. MeMenuCard stacks the entries in one rounded card with dividers between
 * them, and MeMenuRow draws each entry. Most rows push a route on the Navigator. The
 * switch-account row instead sets local state that shows AccountSwitchScreen on top of the page.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.MainTab
import cn.prilavik.chat.ui.nav.MeCategoryKind
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

@Composable
fun MeCategoryScreen(
    container: AppContainer,
    nav: Navigator,
    kind: MeCategoryKind,
) {
    // Held with remember only, so the overlay starts hidden each time this screen enters
    // composition. It is set by the switch-account row and cleared by every AccountSwitchScreen
    // callback.
    var showAccountSwitch by remember { mutableStateOf(false) }

    // The outer Box holds both the scaffold and the overlay, so AccountSwitchScreen, emitted
    // later, is drawn above the whole page, top bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        PageScaffold(
            title = kind.title,
            onBack = { nav.pop() },
        ) { pad ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .background(bg),
            ) {
                // The list has two items, the menu card and a trailing spacer, so it scrolls only
                // if the card outgrows the screen.
                LazyColumn(Modifier.fillMaxSize()) {
                    // A fixed key lets the card keep its identity across recompositions when kind
                    // changes the row list.
                    item(key = "me-category-menu") {
                        // The when below is an expression with no else branch, so it compiles only
                        // while ASSETS, ACCOUNT and MORE cover every MeCategoryKind; a new kind
                        // needs its own list here.
                        MeMenuCard(
                            items =
                                when (kind) {
                                    MeCategoryKind.ASSETS ->
                                        listOf(
                                            MeMenuItem(Icons.Filled.Paid, "橘子币钱包", "余额与账单流水") {
                                                // Every row in this branch pushes a route, so back
                                                // from the target returns to this screen.
                                                nav.push(Route.Wallet)
                                            },
                                            MeMenuItem(Icons.Filled.Diamond, "靓号商城", "挑选专属橘子号") {
                                                nav.push(Route.PrettyIdShop())
                                            },
                                            MeMenuItem(Icons.Filled.WorkspacePremium, "会员商城", "会员等级与专属权益") {
                                                nav.push(Route.VipShop)
                                            },
                                            MeMenuItem(Icons.Filled.Favorite, "我的收藏", "收藏的消息都在这里") {
                                                nav.push(Route.Favorites)
                                            },
                                            MeMenuItem(Icons.Filled.CardGiftcard, "邀请好友", "邀请码与阶梯奖励") {
                                                nav.push(Route.Invite)
                                            },
                                        )

                                    MeCategoryKind.ACCOUNT ->
                                        listOf(
                                            MeMenuItem(Icons.Filled.Edit, "编辑资料", "头像、昵称、签名、性别、地区") {
                                                nav.push(Route.EditProfile)
                                            },
                                            MeMenuItem(
                                                Icons.Filled.Shield,
                                                "权限与隐私",
                                                "相机、相册、麦克风与隐私说明",
                                            ) {
                                                nav.push(Route.PermissionsPrivacy)
                                            },
                                            MeMenuItem(Icons.Filled.SwitchAccount, "切换账号", "本机已登录的账号一键切换") {
                                                // Unlike the other rows, this one does not navigate.
                                                // It only sets the flag read in the block that shows
                                                // AccountSwitchScreen.
                                                showAccountSwitch = true
                                            },
                                        )

                                    MeCategoryKind.MORE ->
                                        listOf(
                                            MeMenuItem(
                                                Icons.Filled.Settings,
                                                "设置",
                                                "通知、深色模式、账号与关于",
                                            ) {
                                                // The MORE category holds a single row, so
                                                // MeMenuCard draws no divider for it.
                                                nav.push(Route.Settings())
                                            },
                                        )
                                }
                        )
                    }
                    // Leaves 24dp of empty space below the card at the end of the list.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }

        // Emitted after the scaffold inside the same Box, so it covers the page while the flag is
        // true.
        if (showAccountSwitch) {
            // onClose and onSwitched only hide the overlay and leave the back stack as it is.
            // onAddAccount also hides it, then resets navigation to the home tab.
            AccountSwitchScreen(
                container = container,
                onClose = { showAccountSwitch = false },
                onAddAccount = {
                    showAccountSwitch = false
                    nav.resetTo(MainTab.HOME)
                },
                onSwitched = { showAccountSwitch = false },
            )
        }
    }
}

@Composable
fun MeMenuCard(
    items: List<MeMenuItem>,
    modifier: Modifier = Modifier,
) {
    // The horizontal padding is applied after fillMaxWidth, so the card keeps a 14dp inset on each
    // side.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
        shape = RoundedCornerShape(16.dp),
        color = cardWhite,
    ) {
        Column {
            // Each item's danger flag is passed on as isDanger. An empty list gives an empty card.
            items.forEachIndexed { index, item ->
                MeMenuRow(item.icon, item.title, item.subtitle, item.danger, item.onClick)
                // A divider goes only between rows, so n items get n-1 dividers and a single item
                // gets none.
                if (index != items.lastIndex) {
                    // The 54dp start inset equals 15dp row padding plus the 30dp icon box plus the
                    // 9dp spacer. The line therefore starts under the text column, not under the
                    // icon.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 54.dp),
                        thickness = 0.5.dp,
                        color = divider,
                    )
                }
            }
        }
    }
}

@Composable
internal fun MeMenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isDanger: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row is the touch target and the ripple
    // covers it.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isDanger switches the icon box to the danger colour at 10% alpha and the tint to full
        // danger. Otherwise the row uses the orange pair.
        Box(
            Modifier
                .size(30.dp)
                .background(
                    if (isDanger) danger.copy(alpha = 0.1f) else orangeSoft,
                    RoundedCornerShape(9.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Both icons have a null contentDescription, so accessibility services describe the
            // row through its title and subtitle text.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (isDanger) danger else orange,
            )
        }
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the text column all the width left over, which pushes the chevron to
        // the row's end edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (isDanger) danger else textMain, fontSize = 15.sp)
            // A blank subtitle drops both the 1dp spacer and the second line, so a title-only row
            // is shorter and its title is centred against the icon.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(subtitle, color = textSecondary, fontSize = 11.sp)
            }
        }
        // The trailing chevron is drawn in textSecondary on every row, including danger rows.
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = textSecondary,
        )
    }
}
