/*
 * Renders the in-app update prompt in two forms: a dismissible dialog and a forced full-screen
 * overlay. Both hand their inputs to one private card, which reads the caller-owned UpdateState
 * and picks content for Idle, Downloading, Installing or Failed. The card only reports user
 * actions back through onUpdate, onBrowse and onDismiss and never changes the state itself.
 * Downloading and Installing count as busy: the action buttons are disabled, and the dialog form
 * ignores dismiss requests. The progress block draws a determinate bar when the total size is
 * known and an indeterminate animation otherwise.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.prilavik.chat.data.state.UpdateState
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.brandGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.creamSurface
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.dangerSoft
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

/**
 * 应用内更新对话框。下载或安装进行中时不会被关闭，点外部区域也不关闭。
 *
 * 卡片形态随 [state] 切换：
 *  - [UpdateState.Idle]：标题 + 版本号 + 更新日志 + [稍后再说] + [立即更新]。
 *  - [UpdateState.Downloading] / [UpdateState.Installing]：显示进度条，按钮置灰。
 *  - [UpdateState.Failed]：展示失败原因 + [重试] + 「打开浏览器下载」兜底入口。
 */
@Composable
fun UpdateDialog(
    versionName: String,
    notes: String,
    state: UpdateState,
    onUpdate: () -> Unit,
    onBrowse: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Computed here as well as inside the card, because back press reaches onDismissRequest
    // directly and skips the card's disabled button; this guard keeps a busy download from being
    // dismissed by the back key.
    val isBusy = state is UpdateState.Downloading || state is UpdateState.Installing
    // Back press is allowed but filtered through isBusy above, while outside taps are disabled
    // entirely, so only the back key or the 稍后再说 button can close an idle or failed dialog.
    Dialog(
        onDismissRequest = { if (!isBusy) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        // forced = false keeps the 稍后再说 button and the non-forced title and button widths.
        UpdateCard(
            versionName = versionName,
            notes = notes,
            forced = false,
            state = state,
            onUpdate = onUpdate,
            onBrowse = onBrowse,
            onDismiss = onDismiss,
        )
    }
}

/**
 * 强制更新遮罩：无「稍后再说」、点遮罩不关闭，
 * 只能应用内下载安装（下载失败时仍可打开浏览器下载）。
 */
@Composable
fun ForcedUpdateOverlay(
    versionName: String,
    notes: String,
    state: UpdateState,
    onUpdate: () -> Unit,
    onBrowse: () -> Unit,
) {
    // This is a plain full-size Box, not a Dialog, so it only covers whatever it is placed over;
    // the no-op clickable without indication swallows every tap on the dimmed area so nothing
    // underneath receives it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f))
            // 吞掉遮罩区点击，防止穿透到下层并避免误操作
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 卡片放到 statusBarsPadding 内，避免被通知栏/刘海遮住
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The card only invokes onDismiss from the 稍后再说 button, which is hidden when forced is
            // true, so this no-op is never called.
            UpdateCard(
                versionName = versionName,
                notes = notes,
                forced = true,
                state = state,
                onUpdate = onUpdate,
                onBrowse = onBrowse,
                onDismiss = {},
            )
        }
    }
}

/** 更新卡片：版本信息、更新日志、进度或错误，以及操作按钮。 */
@Composable
private fun UpdateCard(
    versionName: String,
    notes: String,
    forced: Boolean,
    state: UpdateState,
    onUpdate: () -> Unit,
    onBrowse: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Same busy rule as the dialog's, so disabled buttons and blocked dismissal always agree.
    val isDownloading = state is UpdateState.Downloading
    val isBusy = isDownloading || state is UpdateState.Installing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardWhite)
            .padding(horizontal = 22.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 渐变图标徽章
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(brandGradient),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.SystemUpdateAlt,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The forced title tells the user the app cannot be used until updated; the dialog form
        // uses the softer new-version wording.
        Text(
            text = if (forced) "需要更新后才能继续使用" else "发现新版本",
            color = textMain,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // versionName is shown as given with a literal v prefix inside a capsule badge.
        Text(
            text = "v$versionName",
            color = orangeDeep,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(AppRadius.capsule))
                .background(orangeSoft.copy(alpha = 0.5f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // Blank or whitespace-only notes skip the whole section, including its spacer, so the
        // layout closes up rather than showing an empty box.
        if (notes.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            // padding comes before heightIn, so the 220dp cap applies to the scrolling text area
            // and the box itself can grow to about 244dp with its vertical padding; verticalScroll
            // after heightIn makes that capped area the scroll viewport.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(creamSurface)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    // 限制最大高度，超出部分在卡片内垂直滚动
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = notes,
                    color = textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 20.sp,
                )
            }
        }
        when (state) {
            is UpdateState.Downloading -> {
                Spacer(Modifier.height(16.dp))
                // detail has three cases: with totalBytes > 0 it shows downloaded / total, with
                // unknown total but some bytes it shows only the downloaded size, and with nothing
                // yet it is null so no line appears. showPercent follows totalBytes, so a download
                // whose size is unknown shows an indeterminate bar and no percentage.
                UpdateProgressBlock(
                    label = "正在下载新版本…",
                    percent = state.percent,
                    detail = if (state.totalBytes > 0) {
                        "${TimeFmt.formatFileSize(state.downloadedBytes)} / " +
                            TimeFmt.formatFileSize(state.totalBytes)
                    } else if (state.downloadedBytes > 0) {
                        "已下载 ${TimeFmt.formatFileSize(state.downloadedBytes)}"
                    } else null,
                    showPercent = state.totalBytes > 0,
                )
            }
            // Installing is matched as a single object; it passes 100 with showPercent so the bar
            // is shown full rather than animating.
            UpdateState.Installing -> {
                Spacer(Modifier.height(16.dp))
                UpdateProgressBlock(label = "安装中…", percent = 100, detail = null, showPercent = true)
            }
            is UpdateState.Failed -> {
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(dangerSoft.copy(alpha = 0.5f))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = danger,
                    )
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the message all width left after the icon, so long error
                    // text wraps instead of pushing the icon out.
                    Text(
                        text = state.message,
                        color = danger,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Idle adds nothing between the badge area and the buttons.
            UpdateState.Idle -> Unit
        }

        // The button row is always shown; when forced it holds only the primary button.
        Spacer(Modifier.height(18.dp))
        // 操作按钮行：强制更新下只保留「立即更新」
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Hiding this button in forced mode is what makes the overlay impossible to leave from
            // the card.
            if (!forced) {
                // Disabled while busy so a running download or install cannot be abandoned from
                // here.
                Text(
                    text = "稍后再说",
                    color = textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(creamSurface)
                        .clickable(enabled = !isBusy, onClick = onDismiss)
                        .padding(vertical = 13.dp),
                )
            }
            // The percentage is clamped here independently of UpdateProgressBlock, so both show
            // the same number; for example percent 137 with a known total reads 下载中 100%, and an
            // unknown total reads 下载中… with no number.
            val btnText = when (state) {
                is UpdateState.Downloading -> if (state.totalBytes > 0) {
                    "下载中 ${state.percent.coerceIn(0, 100)}%"
                } else "下载中…"
                // Failed is not busy, so its 重试 label sits on an enabled button that calls
                // onUpdate again.
                UpdateState.Installing -> "安装中…"
                is UpdateState.Failed -> "重试"
                UpdateState.Idle -> "立即更新"
            }
            // With both buttons present the weights 1 and 1.2 give this button about 55% of the
            // width left after the 10dp gap (1.2 / 2.2); alone in forced mode it takes the whole
            // row. While busy it is dimmed to 75% alpha and ignores taps.
            Text(
                text = btnText,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(if (forced) 1f else 1.2f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isBusy) orange.copy(alpha = 0.75f) else orange)
                    .clickable(enabled = !isBusy, onClick = onUpdate)
                    .padding(vertical = 13.dp),
            )
        }

        // 失败时的浏览器兜底入口（强制更新下同样保留，作为最后手段）
        if (state is UpdateState.Failed) {
            // The browser link has no enabled guard because it only appears in Failed, which is
            // never busy; it also stays in forced mode so a failing in-app download is not a dead
            // end.
            Spacer(Modifier.height(6.dp))
            Text(
                text = "打开浏览器下载",
                color = orangeDeep,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onBrowse)
                    .padding(vertical = 10.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Shown in every state and both modes, below all buttons.
        Text(
            text = "更新不会删除聊天记录",
            color = textSecondary.copy(alpha = 0.75f),
            fontSize = 11.sp,
        )
    }
}

/** 进度块（标签 + 可选百分比 + 进度条 + 字节说明）。percent 为 0..100。 */
@Composable
private fun UpdateProgressBlock(
    label: String,
    percent: Int,
    detail: String?,
    showPercent: Boolean,
) {
    // Clamping keeps the bar fraction within 0..1 and the label within 0%..100% even if the caller
    // reports a negative or overshooting value.
    val clamped = percent.coerceIn(0, 100)
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = textMain,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
            )
            if (showPercent) {
                Text(
                    text = "$clamped%",
                    color = orangeDeep,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        val barModifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
        // showPercent 决定确定态（按百分比填充）还是不确定态（Material3 滚动动画）。
        // LinearProgressIndicator 的 lambda 版本 "progress = { ... }" 仅在确定态下使用
        if (showPercent) {
            // The lambda form reads the progress value when drawing; clamped / 100f maps 0..100 to
            // the 0..1 fraction the indicator expects, so 45 fills 45% of the track.
            LinearProgressIndicator(
                progress = { clamped / 100f },
                modifier = barModifier,
                color = orange,
                trackColor = orangeSoft.copy(alpha = 0.55f),
                strokeCap = StrokeCap.Round,
            )
        } else {
            // Leaving out progress selects the indeterminate animation, used when the total size
            // is unknown and no fraction can be computed.
            LinearProgressIndicator(
                modifier = barModifier,
                color = orange,
                trackColor = orangeSoft.copy(alpha = 0.55f),
                strokeCap = StrokeCap.Round,
            )
        }
        // A null detail drops both the spacer and the text, so the block ends at the bar.
        if (detail != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = detail,
                color = textSecondary,
                fontSize = 11.5.sp,
            )
        }
    }
}
