/*
 * Small stateless building blocks for list and settings screens: a count badge, a section label,
 * tappable menu and switch rows, a capsule tag, a bordered card and a notification-off banner.
 * Each draws only from its parameters and reports taps through the callbacks it is given, so the
 * caller owns all state. Colors, radii and sizes come from the theme values. Several rows drop an
 * optional second line when its text is null or blank.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.CreamBorder
import cn.prilavik.chat.ui.theme.CreamSurface
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary

/**
 * 未读数角标：红底白字圆角，超过 99 显示 "99+"；count<=0 且非 dot 时不显示。
 * dot=true 时只画一个小红点。
 */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier, dot: Boolean = false) {
    // The dot branch ignores count entirely, so even a zero or negative count shows a dot.
    if (dot) {
        Box(modifier.size(8.dp).clip(CircleShape).background(Danger))
        return
    }
    // Negative counts are treated like zero: nothing is drawn, and the modifier is applied to
    // nothing.
    if (count <= 0) return
    // Height is fixed at 16dp and width is at least 16dp, so a single digit keeps the minimum
    // width and longer text widens the pill. The 4dp padding comes after background, so it lies
    // inside the red area.
    Box(
        modifier = modifier
            .height(16.dp)
            .defaultMinSize(minWidth = 16.dp)
            .clip(RoundedCornerShape(AppRadius.capsule))
            .background(Danger)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Example: 7 shows "7", 99 still shows "99", and 100 shows "99+".
        Text(
            if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** 分组小标题（卡片上方的灰色小字）。 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The start and bottom padding offset the label from the card edge and the card below it; the
    // modifier passed in is applied outside that padding.
    Text(
        text,
        modifier = modifier.padding(start = 5.dp, bottom = 8.dp),
        fontSize = 12.sp,
        color = textSecondary,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * 菜单行：标题 + 可选说明，右侧 action（图标等，按行颜色着色）。danger=true 时标题与图标用危险色。
 */
@Composable
fun MenuRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    danger: Boolean = false,
    enabled: Boolean = true,
    action: (@Composable () -> Unit)? = null,
) {
    // tint colors only the action slot. The title picks its own color below, and the hint stays
    // textSecondary even when danger is set.
    val tint = if (danger) Danger else textSecondary
    // With enabled false the row ignores taps, but its colors do not change.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all width left after the action, so long text is
        // ellipsized instead of pushing the action off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (danger) Danger else textMain, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!hint.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(hint, color = textSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (action != null) {
            Spacer(Modifier.width(10.dp))
            // Content inside the action reads LocalContentColor as tint, so an Icon or Text
            // without its own color follows it. The 22dp box gives every action the same slot
            // size, centered.
            CompositionLocalProvider(LocalContentColor provides tint) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) { action() }
            }
        }
    }
}

/** 开关行：可选图标 + 标题 + 可选说明 + 开关；整行可点（切换）。 */
@Composable
fun SettingSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // A tap on the row passes the inverse of checked. The row keeps no state, so the caller must
    // update checked or the switch will not move.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon sits on a 30dp rounded orangeSoft square; when disabled, its tint drops to
            // textSecondary, matching the title below.
            Box(
                Modifier.size(30.dp).background(orangeSoft, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) orange else textSecondary)
            }
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) textMain else textSecondary, fontSize = 15.sp)
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(subtitle, fontSize = 11.sp, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The Switch reports through the same onCheckedChange, so a change from the switch and one
        // from the row reach the caller the same way.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = cardWhite,
                checkedTrackColor = orange,
                uncheckedThumbColor = cardWhite,
                uncheckedTrackColor = divider,
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/** 小胶囊标签：color 为文字色，bg 为底色。 */
@Composable
fun Pill(text: String, color: Color, bg: Color, modifier: Modifier = Modifier) {
    // clip and background come before padding, so the colored capsule includes the padding around
    // the text.
    Text(
        text,
        color = color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(AppRadius.capsule))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** 奶油风卡片：暖纸底 + 细描边 + 16dp 圆角，内容按列排布。 */
@Composable
fun CreamCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The same shape is used for clip and border, so the stroke follows the rounded corners.
    val shape = RoundedCornerShape(AppRadius.card)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(CreamSurface)
            .border(1.dp, CreamBorder, shape)
            .padding(14.dp),
        content = content,
    )
}

/**
 * 通知未开启提示条：visible=false 时不显示。点"去开启"走 onOpenSettings，点关闭走 onDismiss。
 */
@Composable
fun NotificationOffBanner(
    visible: Boolean,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hidden means nothing is drawn at all. The banner itself never changes visible; the caller
    // decides when it shows.
    if (!visible) return
    // The first padding comes before clip and background, so it acts as a margin outside the
    // tinted area. The second padding is inside it and smaller on the end, so the close button
    // sits near the edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(AppRadius.card))
            .background(orangeSoft)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.NotificationsOff, contentDescription = null, tint = orangeDeep, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("消息通知未开启", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text("开启后才能及时收到新消息和来电提醒", color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only this capsule opens settings; the rest of the banner is not clickable apart from the
        // close button.
        Text(
            "去开启",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.capsule))
                .background(orange)
                .clickable(onClick = onOpenSettings)
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
        // The 32dp circle gives the 16dp close icon a larger, round tap area.
        Box(
            Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "关闭", tint = textTertiary, modifier = Modifier.size(16.dp))
        }
    }
}
