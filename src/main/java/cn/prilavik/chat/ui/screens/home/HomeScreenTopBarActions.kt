/*
 * Supplies the home top bar's trailing actions as a composable RowScope function: a search button,
 * and a plus button that toggles a dropdown menu. All state lives in MutableState objects owned by
 * the caller. This class reads plusOpen and markingAllRead, writes plusOpen and markAllReadDialog,
 * and sends navigation through the Navigator.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

// 首页顶栏右侧操作：搜索按钮 + "+"号菜单（建群、加好友、扫一扫、全部已读）。
internal class HomeScreenTopBarActions(
    private val nav: Navigator,
    private val plusOpen: MutableState<Boolean>,
    private val markingAllRead: MutableState<Boolean>,
    private val markAllReadDialog: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
            // Each tap pushes a new Search route instance.
            IconButton(onClick = { nav.push(Route.Search()) }) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = "搜索",
                )
            }
            Box {
                IconButton(onClick = { plusOpen.value = !plusOpen.value }) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = "更多功能",
                    )
                }
                // Each navigation action closes the menu before pushing its route, so home shows
                // the menu closed when the user comes back; markingAllRead is passed in as the
                // menu's loading state.
                HomePlusMenu(
                    expanded = plusOpen.value,
                    menuLoading = markingAllRead.value,
                    onDismiss = { plusOpen.value = false },
                    onCreateGroup = { plusOpen.value = false; nav.push(Route.CreateGroup) },
                    onCreateFriend = { plusOpen.value = false; nav.push(Route.AddFriend) },
                    onScan = { plusOpen.value = false; nav.push(Route.Scan) },
                    onMarkAllRead = {
                        // 正在标记时忽略点击
                        if (!markingAllRead.value) {
                            // Mark-all-read does no marking here: it only closes the menu and
                            // raises the confirmation dialog flag.
                            plusOpen.value = false
                            markAllReadDialog.value = true
                        }
                    },
                )
            }
    }
}
