/*
 * Draws the body of a payment dialog for a recharge order, with a USDT transfer layout or a QR
 * scan-to-pay layout chosen by isUsdt. The caller owns every piece of shared state: autoPolling
 * and statusText are only read here to show progress, while checking is both read and set to guard
 * the manual refresh. A tap on the refresh button launches checkRechargePayOnceAndRelease in the
 * caller's scope, passing along the same state holders and the onPaid callback.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.SecondaryButton
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless apart from the caller's MutableState holders, so the dialog shows whatever
 * autoPolling, statusText and checking hold at recomposition time. usdtAmount, address and
 * usdtRate only affect the USDT branch, and payChannel only affects the QR branch.
 */
@Composable
internal fun RechargePayDialogContent(
    isUsdt: Boolean,
    payChannel: String,
    qrBitmap: ImageBitmap?,
    usdtAmount: Double,
    result: RechargeCreateResult,
    address: String,
    usdtRate: Double,
    context: Context,
    onDismiss: () -> Unit,
    autoPolling: MutableState<Boolean>,
    statusText: MutableState<String?>,
    scope: CoroutineScope,
    container: AppContainer,
    onPaid: (RechargeOrder) -> Unit,
    checking: MutableState<Boolean>
) {
    // The height is capped at 600dp and the rest scrolls. Padding is applied after verticalScroll,
    // so the 20dp inset scrolls along with the content instead of framing the viewport.
    Column(modifier = Modifier
        .fillMaxWidth()
        .heightIn(max = 600.dp)
        .verticalScroll(rememberScrollState())
        .padding(
            start = 20.dp,
            top = 20.dp,
            end = 20.dp,
            bottom = 20.dp
        ), horizontalAlignment = Alignment.CenterHorizontally, content = {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, content = {
            Text(
                text = if (isUsdt) "USDT 转账"
                else "扫码支付", modifier = Modifier.weight(1.0f), color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Box(modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onDismiss), contentAlignment = Alignment.Center, content = {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(18.dp),
                    tint = TextSecondary
                )
            })
        })
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = (if (isUsdt) "请向以下地址转入对应数量的 USDT"
        else "请使用${channelLabel(payChannel)}扫码完成支付"), modifier = Modifier.fillMaxWidth(), color = TextSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(14.dp))
        if (qrBitmap != null) {
            // The same QR slot serves both modes, and only the content description changes. The
            // 6dp inner padding keeps the code clear of the rounded border.
            Image(bitmap = qrBitmap, contentDescription = (if (isUsdt) "USDT 收款二维码"
            else "支付二维码"), modifier = Modifier
                .size(210.dp)
                .background(CardWhite, RoundedCornerShape(12.dp))
                .border(
                    1.dp,
                    Divider,
                    RoundedCornerShape(12.dp)
                )
                .padding(6.dp))
        } else {
            // When no bitmap was produced, this fallback text stands in for the QR code.
            Text(text = "二维码暂不可用，请使用下方支付链接", color = TextSecondary, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(10.dp))
        if (isUsdt) {
            // USDT mode shows the transfer quantity, and the same formatUsdt value is offered for
            // copying further down, so the two cannot disagree.
            Text(text = "转账数量 ${formatUsdt(usdtAmount)} USDT", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // Order amounts are kept in fen, and fenToYuan turns them into the yuan figure shown
            // here.
            Text(text = "支付金额 ¥${fenToYuan(result.order.amountFen)}", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "预计到账 ${result.order.coins} 橘子币", color = Orange, fontSize = 12.sp)
        if (isUsdt) {
            Spacer(modifier = Modifier.height(14.dp))
            // A blank address is replaced by a fixed placeholder message, and that message is what
            // RechargeCopyRow receives as its value.
            RechargeCopyRow("收款地址", (if (address.isBlank()) "请联系客服获取收款地址"
            else address), "地址已复制")
            Spacer(modifier = Modifier.height(8.dp))
            RechargeCopyRow("转账数量（USDT）", formatUsdt(usdtAmount), "数量已复制")
            // The reference-rate line appears only when usdtRate is positive. With a zero
            // configured rate, no line is shown even if the order's own amounts could imply one.
            if (usdtRate > 0.0) {
                Spacer(modifier = Modifier.height(8.dp))
                // Prefer the rate implied by this order's own amounts when both are known
                val effectiveRate = if ((usdtAmount > 0.0) && (result.order.amountFen > 0)) ((result.order.amountFen.toDouble() / 100.0) / usdtAmount)
                else usdtRate
                // Example: an order with amountFen 7200 and usdtAmount 10.0 gives 72.0 / 10.0 =
                // 7.2 per USDT. If usdtAmount is 0.0, the division is skipped and usdtRate is used
                // instead.
                Text(text = "参考汇率 1 USDT ≈ ${formatRate(effectiveRate)} 元", modifier = Modifier.fillMaxWidth(), color = TextSecondary, fontSize = 11.sp)
            }
        } else {
            // The link button is shown only when the server returned a non-blank payUrl, so a
            // QR-only result offers no browser fallback.
            if (result.payUrl.isNotBlank()) {
                // runCatching discards any exception from startActivity, such as no app being able
                // to handle the URL, so the tap does nothing instead of crashing.
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(result.payUrl))) }
                },
                    content = { Text(text = "打开支付链接") })
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically, content = {
            if (autoPolling.value) {
                // The spinner appears only while automatic polling is active. The status text
                // beside it is always laid out, and a null value shows as empty.
                CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Orange, strokeWidth = 1.5.dp)
                Spacer(modifier = Modifier.width(6.dp))
            }
            Text(text = statusText.value.orEmpty(), color = TextSecondary, fontSize = 11.sp)
        })
        Spacer(modifier = Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)
            , verticalAlignment = Alignment.Top, content = {
            SecondaryButton(text = "关闭", onClick = onDismiss, modifier = Modifier.weight(1.0f))
            PrimaryButton(text = "刷新状态", onClick = {
                if (!checking.value) {
                    // The flag is set synchronously inside the click handler, before the coroutine
                    // starts. A second tap that arrives before recomposition then fails the check
                    // above and cannot launch a parallel status check.
                    checking.value = true
                    // checking is handed to the launched call, and the button stays disabled and
                    // loading until that flag becomes false again.
                    scope.launch { checkRechargePayOnceAndRelease(result, onPaid, statusText, container, autoPolling, checking) }
                }
            }, modifier = Modifier.weight(1.0f), enabled = if (!checking.value) true
            else false, loading = checking.value)
        })
    })
}
