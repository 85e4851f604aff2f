package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.MenuRow
import cn.prilavik.chat.ui.components.SettingSwitchRow
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.prettySoft
import cn.prilavik.chat.ui.theme.textSecondary

// Card of settings rows for a private chat.
@Composable
private fun DirectSettingsCard(
    user: User,
    pinned: Boolean,
    muted: Boolean,
    blocked: Boolean,
    onSendMessage: () -> Unit,
    onOpenProfile: () -> Unit,
    onRemark: () -> Unit,
    onSearch: () -> Unit,
    onShareCard: () -> Unit,
    showReport: Boolean = true,
    onReport: () -> Unit,
    onPinChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    onDeleteChat: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
) {
    // Every row after the first is preceded by a 0.5.dp divider inset 16.dp from the start. Keep
    // that pattern when adding or reordering rows.
    Surface(shape = RoundedCornerShape(18.dp), color = cardWhite) {
        Column {
            // The pretty-number banner and its divider appear only when user.prettyId is true.
            // Otherwise the card starts directly with the send-message row.
            if (user.prettyId) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // RoundedCornerShape(50) means 50 percent corners, which turns the badge into
                    // a pill whatever its height.
                    Box(
                        modifier = Modifier
                            .background(prettySoft, RoundedCornerShape(50))
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                    ) {
                        Text(
                            "靓号 ${user.orangeId}",
                            color = prettyPurple,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.width(7.dp))
                    Text("专属红色号码与昵称", color = textSecondary, fontSize = 11.sp)
                }
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = divider,
                )
            }
            MenuRow(
                "发消息",
                onClick = onSendMessage,
                hint = "返回当前聊天",
                action = { Icon(Icons.Outlined.Email, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "查看资料",
                onClick = onOpenProfile,
                hint = "查看号码、标签与个性签名",
                action = { Icon(Icons.Outlined.Person, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "添加备注",
                onClick = onRemark,
                hint = "设置后仅自己可见",
                action = { Icon(Icons.Outlined.Edit, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "分享好友名片",
                onClick = onShareCard,
                hint = "选择好友，把他的名片发送给对方",
                action = { Icon(Icons.Outlined.Share, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "搜索聊天记录",
                onClick = onSearch,
                hint = "按关键词搜索本会话全部聊天记录",
                action = { Icon(Icons.Outlined.Search, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // The card holds no state of its own. The switch shows the pinned value it is given,
            // so it only moves after the caller updates pinned from onPinChange.
            SettingSwitchRow("置顶聊天", pinned, onPinChange)
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // This switch works the same way: it reflects muted only once the caller feeds the new
            // value back.
            SettingSwitchRow("消息免打扰", muted, onMuteChange)
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // The report row and its divider are added or dropped together, so hiding it never
            // leaves two dividers stacked. showReport defaults to true.
            if (showReport) {
                MenuRow(
                    "举报用户",
                    onClick = onReport,
                    hint = "如存在违规行为，提交后由平台审核",
                    action = { Icon(Icons.Outlined.Warning, contentDescription = null) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = divider,
                )
            }
            MenuRow(
                "删除聊天记录",
                onClick = onDeleteChat,
                hint = "清空本机会话与聊天记录",
                action = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // One onBlock callback serves both directions, so the caller must read its own blocked
            // state to decide whether to block or unblock. Title, hint and danger styling all flip
            // on blocked, and the danger style applies only while the user is not yet blocked.
            MenuRow(
                title = if (blocked) "解除黑名单" else "加入黑名单",
                onClick = onBlock,
                hint = if (blocked) "解除后仍需重新添加好友" else "拉黑后解除好友关系",
                danger = !blocked,
                action = { BlockHintBadge(blocked) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // Delete-friend is the last row, so no divider follows it. It is always danger-styled
            // and has no hint.
            MenuRow(
                "删除好友",
                onClick = onDelete,
                danger = true,
                action = { Icon(Icons.Outlined.Close, contentDescription = null) },
            )
        }
    }
}

/**
 * The badge sits in the block row's action slot. When blocked, it uses the theme's outline colour;
 * otherwise it uses a fixed red that does not follow the theme.
 */
@Composable
private fun BlockHintBadge(blocked: Boolean) {
    Text(
        text = if (blocked) "已拉黑" else "加入黑名单",
        style = MaterialTheme.typography.labelSmall,
        color = if (blocked) MaterialTheme.colorScheme.outline else Color(0xFFE11D48),
    )
}
