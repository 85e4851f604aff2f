/*
 * Draws the rows of a group-management screen that act on the group's local conversation: pin and
 * mute switches, a chat-search entry and a delete-history entry, with thin dividers between them.
 * GroupChatSettingRows works out each row's state from the nullable Conversation. It passes user
 * actions out through the toggle callbacks, a Navigator push, or by setting the shared
 * deleteChatConfirm flag, and it changes no data itself. ManageRow and ManageSwitchRow share one
 * layout: a 22dp icon, a 12dp gap and a weighted text column. Both fade the whole row to 0.4 alpha
 * when disabled, and all colours come from fixed constants rather than the theme.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/**
 * Red tint used for both the icon and the title of any ManageRow created with destructive = true.
 */
private val GM_COLOR_DESTRUCTIVE = Color(0xFFFA5151)

// 卡片底、文字与分隔线的固定色（行内不在 @Composable 取值处使用主题 getter）。
private val GM_COLOR_CARD = Color(0xFFFFFFFF)
private val GM_COLOR_TEXT_PRIMARY = Color(0xFF1F1F1F)
private val GM_COLOR_TEXT_SECONDARY = Color(0xFF6B6B6B)
private val GM_COLOR_TEXT_TERTIARY = Color(0xFF9E9E9E)
/**
 * Besides drawing dividers, this grey is reused for the thumb and track of every disabled Switch
 * in ManageSwitchRow.
 */
private val GM_COLOR_DIVIDER = Color(0xFFEDEDED)

// 群聊相关设置：置顶、免打扰、查找聊天记录、删除聊天记录；没有会话时全部禁用
@Composable
internal fun GroupChatSettingRows(
    conversation: Conversation?,
    nav: Navigator,
    groupId: Long,
    detail: MutableState<GroupDetail?>,
    deleteChatConfirm: MutableState<Boolean>,
    onTogglePin: (Boolean) -> Unit,
    onToggleMute: (Boolean) -> Unit,
) {
    // A null conversation yields unchecked and disabled. The description follows the same pinned
    // test as checked, so the text always matches the switch.
    ManageSwitchRow(
        "置顶聊天",
        checked = conversation?.pinned == true,
        onToggle = onTogglePin,
        icon = Icons.Filled.PushPin,
        description = if (conversation?.pinned == true) "已置顶在会话列表顶部" else "置顶后会话显示在列表顶部",
        enabled = conversation != null,
    )
    ManageDivider()
    ManageSwitchRow(
        "消息免打扰",
        checked = conversation?.muted == true,
        onToggle = onToggleMute,
        icon = Icons.Filled.NotificationsOff,
        description = "开启后新消息不再提醒",
        enabled = conversation != null,
    )
    ManageDivider()
    // Disabled when there is no conversation. The click handler also checks the id on its own, so
    // a zero id never navigates.
    ManageRow(
        Icons.Filled.Search, "查找聊天记录",
        subtitle = "只搜索当前群聊",
        enabled = conversation != null,
        onClick = {
            val id = conversation?.id ?: 0L
            if (id > 0L) {
                // The group name falls back to an empty name while detail, or its group, has not
                // loaded yet, so the search route can open before the group details arrive.
                nav.push(Route.ChatSearch(id, groupId, detail.value?.group?.name ?: ""))
            }
        },
    )
    ManageDivider()
    // The click only raises the shared deleteChatConfirm flag. Whatever observes that state
    // decides what happens next, so this row deletes nothing itself.
    ManageRow(
        Icons.Filled.DeleteOutline, "删除聊天记录",
        subtitle = "仅从本机移除，群聊仍保留",
        destructive = true,
        enabled = conversation != null,
        onClick = { deleteChatConfirm.value = true },
    )
}

/**
 * clickable comes before padding, so the tap target covers the full padded row. With enabled
 * false, clickable ignores taps, and the alpha gives the visual cue.
 */
@Composable
internal fun ManageRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector, title: String,
    subtitle: String? = null,
    destructive: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // 禁用时整行 alpha 0.4，icon / 标题 / 副标题一起变淡
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .background(GM_COLOR_CARD).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null,
             tint = if (destructive) GM_COLOR_DESTRUCTIVE else GM_COLOR_TEXT_SECONDARY,
             modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the icon, so long titles wrap
        // instead of pushing the icon.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge,
                 color = if (destructive) GM_COLOR_DESTRUCTIVE else GM_COLOR_TEXT_PRIMARY)
            // With no subtitle, the row holds only the title and is correspondingly shorter.
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall,
                     color = GM_COLOR_TEXT_TERTIARY)
            }
        }
    }
}

/**
 * Unlike ManageRow, this row has no click handler of its own. Only the Switch reacts, and it
 * passes the new checked value to onToggle.
 */
@Composable
internal fun ManageSwitchRow(
    label: String, checked: Boolean,
    onToggle: (Boolean) -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String? = null,
    enabled: Boolean = true,
) {
    // disabled 时整行 alpha 0.4 才能让文字和图标都"显得"被禁用
    //（M3 Switch 默认只淡化滑块，不淡化旁边标签）
    Row(
        modifier = Modifier.fillMaxWidth()
            .alpha(if (enabled) 1f else 0.4f)
            .background(GM_COLOR_CARD).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon always uses the secondary tint, because this row has no destructive variant.
        Icon(icon, contentDescription = null, tint = GM_COLOR_TEXT_SECONDARY,
             modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge,
                 color = GM_COLOR_TEXT_PRIMARY)
            if (description != null) {
                Text(description, style = MaterialTheme.typography.bodySmall,
                     color = GM_COLOR_TEXT_TERTIARY)
            }
        }
        // 显式把 disabled 状态染成淡灰，让"不可点 + 不可改"在视觉上一目了然
        Switch(checked = checked, onCheckedChange = onToggle, enabled = enabled,
               colors = SwitchDefaults.colors(
                   disabledCheckedThumbColor = GM_COLOR_DIVIDER,
                   disabledCheckedTrackColor = GM_COLOR_DIVIDER,
                   disabledUncheckedThumbColor = GM_COLOR_DIVIDER,
                   disabledUncheckedTrackColor = GM_COLOR_DIVIDER,
               ))
    }
}

/**
 * A 0.5dp line in the divider grey, used between neighbouring rows.
 */
@Composable internal fun ManageDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = GM_COLOR_DIVIDER)
}
