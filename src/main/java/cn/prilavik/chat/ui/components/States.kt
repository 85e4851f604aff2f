/*
 * Full-area placeholders for loading, error and empty screens, plus a blocking overlay and a list
 * footer. ErrorState and EmptyState accept several alias parameters and fold them into one value
 * before drawing. Both EmptyState overloads, and EmptyView through them, end in the private
 * EmptyContent. LoadingView and ErrorView only forward to LoadingState and ErrorState. Optional
 * lines are skipped when their text is null or blank, and buttons appear only when a callback is
 * given.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary

/** 整块加载态：居中小圈，可带一行说明。 */
@Composable
fun LoadingState(modifier: Modifier = Modifier, text: String? = null) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = orange, strokeWidth = 2.5.dp)
        // A null or blank text shows the spinner alone, without the 12dp gap.
        if (!text.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(text, color = textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * 整块错误态：图标 + 文字 + 可选"重试"。
 * 文字可用 message / text / error 传入；重试可用 onRetry（第二个位置参数）或尾随 lambda 传入。
 */
@Composable
fun ErrorState(
    message: String = "",
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    text: String? = null,
    error: String? = null,
    retry: (() -> Unit)? = null,
) {
    // Precedence is text, then error, then message. Only null skips text or error, so an empty
    // text is shown as is. A blank message falls back to the default wording.
    val shown = text ?: error ?: message.ifBlank { "加载失败" }
    // onRetry wins over retry; when both are null, no retry button is drawn.
    val onRetryClick = onRetry ?: retry
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = danger.copy(alpha = 0.8f), modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        // Centered text with a 20sp line height, so a long message wraps over several centered
        // lines inside the 32dp side padding.
        Text(shown, color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        if (onRetryClick != null) {
            Spacer(Modifier.height(16.dp))
            // clip comes before clickable, so the press ripple stays inside the capsule.
            Text(
                "重试",
                color = orangeDeep,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(AppRadius.capsule))
                    .background(orangeSoft)
                    .clickable(onClick = onRetryClick)
                    .padding(horizontal = 22.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * 空态：图标 + 标题 + 说明 + 可选动作按钮。
 * 说明可用 subtitle / description / hint / message 任一名字传入。
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    description: String? = null,
    hint: String? = null,
    message: String? = null,
) {
    // The first non-null of subtitle, description, hint and message is used even if it is blank. A
    // blank result then hides the line in EmptyContent.
    EmptyContent(icon, title, subtitle ?: description ?: hint ?: message, modifier, actionText, onAction)
}

/** 只有标题（与说明）的空态，不带图标。 */
@Composable
fun EmptyState(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // A call with a title and no icon resolves to this overload, which never shows an action
    // button.
    EmptyContent(null, title, subtitle, modifier, null, null)
}

/**
 * Shared body for both EmptyState forms. Unlike the loading and error states it fills only the
 * width, with 48dp vertical padding, so it can sit inside a list or column without taking the
 * whole height.
 */
@Composable
private fun EmptyContent(
    icon: ImageVector?,
    title: String,
    subtitle: String?,
    modifier: Modifier,
    actionText: String?,
    onAction: (() -> Unit)?,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            Box(
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(22.dp)).background(orangeSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = orange, modifier = Modifier.size(30.dp))
            }
            Spacer(Modifier.height(14.dp))
        }
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = textSecondary, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
        }
        // The button shows only when both its text and its action are given.
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            SmallActionButton(actionText, onAction)
        }
    }
}

/** 加载态（同 [LoadingState]）。 */
@Composable
fun LoadingView(modifier: Modifier = Modifier) = LoadingState(modifier)

/** 错误态（同 [ErrorState]），retry 为重试动作。 */
@Composable
fun ErrorView(message: String, retry: (() -> Unit)? = null, modifier: Modifier = Modifier) =
    ErrorState(message = message, onRetry = retry, modifier = modifier)

/** 空态（同 [EmptyState]），desc 为说明。 */
@Composable
fun EmptyView(icon: ImageVector, title: String, desc: String? = null, modifier: Modifier = Modifier) =
    EmptyState(icon = icon, title = title, subtitle = desc, modifier = modifier)

/** 全屏遮罩加载：半透明底 + 居中卡片（小圈 + 文字），并拦下底层的点击。 */
@Composable
fun FullScreenLoading(text: String = "加载中…") {
    // The empty clickable with no indication consumes taps on the dimmed area, so controls beneath
    // cannot be pressed while it shows. Remembering the interaction source keeps it across
    // recompositions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.card))
                .background(cardWhite)
                .padding(horizontal = 28.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = orange, strokeWidth = 2.5.dp)
            // A blank text leaves the card with only the spinner.
            if (text.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(text, color = textMain, fontSize = 13.sp)
            }
        }
    }
}

/**
 * 列表底部：loading 时为小圈 + "加载中…"；否则显示 text，text 为 null 时显示"没有更多了"，
 * 空字符串时只留一点空白。
 */
@Composable
fun ListFooter(loading: Boolean, text: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branch order matters: loading wins over any text. Example: with loading false, null text
        // shows the no-more wording, an empty string leaves a 4dp spacer inside the 14dp-padded
        // row, and any other text, blank included, is shown as is.
        when {
            // LoadMoreList passes loading as true, so its footer always takes this branch.
            loading -> {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("加载中…", color = textTertiary, fontSize = 12.sp)
            }
            text == null -> Text("没有更多了", color = textTertiary, fontSize = 12.sp)
            text.isNotEmpty() -> Text(text, color = textSecondary, fontSize = 12.sp)
            else -> Spacer(Modifier.height(4.dp))
        }
    }
}
