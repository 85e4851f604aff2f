/*
 * Renders a full-size lazy list of group conversations inside a Box: a fixed group-notice entry
 * row, then either an empty-state placeholder or a count header with one row and divider per
 * group, then a bottom spacer. The list body lambda is remembered against its inputs. Clicks push
 * routes on the Navigator, either the group notices route or a chat route flagged as a group.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.JZGray
import cn.prilavik.chat.ui.theme.divider

@Composable
internal fun BoxScope.GroupsPullRefreshContent(
    groups: List<Conversation>,
    unreadGroupNotices: State<Int>,
    nav: Navigator,
) {
    // groups/unreadGroupNotices/navが変わらない限り、LazyColumnの内容ラムダを再生成しない。
    val content = remember<LazyListScope.() -> Unit>(groups, unreadGroupNotices, nav) {
        {
            item(key = "group-notice-entry") {
                // The unread count is read from the State inside this item, so a changed count
                // recomposes only this entry and does not rebuild the remembered body, whose key
                // is the State object itself.
                GroupNoticeEntry(onClick = { nav.push(Route.GroupNotices) }, unreadCount = unreadGroupNotices.value)
            }
            // An empty list shows only the placeholder, with no count header.
            if (groups.isEmpty()) {
                item(key = "empty") {
                    EmptyPlaceholder(
                        emoji = "👥",
                        title = "还没有群聊",
                        hint = "去添加好友，开始你的第一个群聊",
                        modifier = Modifier.padding(top = 80.dp),
                    )
                }
            } else {
                // The header shows the list size, so three groups give a count of 3 in
                // parentheses.
                item(key = "group-count") {
                    Text(
                        "群聊 (${groups.size})",
                        style = MaterialTheme.typography.labelMedium,
                        color = JZGray,
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
                    )
                }
                // idをキーにして、挿入/削除時も各行の状態を正しく対応付ける。
                items(groups, key = { it.id }) { g ->
                    val onClick = remember(nav, g) {
                        {
                            // The group name goes through nav.encodeName before being placed in
                            // the route, and isGroup is always true here.
                            nav.push(
                                Route.Chat(
                                    g.id,
                                    nav.encodeName(g.name),
                                    g.branded,
                                    isGroup = true,
                                )
                            )
                        }
                    }
                    GroupRow(group = g, onClick = onClick)
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 78.dp),
                        thickness = 0.5.dp, color = divider,
                    )
                }
            }
            // The trailing spacer has no key and is added after both the empty and non-empty
            // branches.
            item {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        content = content,
    )
}
