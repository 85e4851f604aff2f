/*
 * Collects a withdrawal amount, a payout method, a payee account, a real name and a receipt-code
 * image, and revalidates all of them on every recomposition. Two dialogs take turns. While
 * showPasswordDialog is false the form is shown, and once it is true the form leaves composition
 * and PaymentPasswordDialog takes its place. All form state is remembered at the top of
 * WithdrawDialog rather than inside either dialog, so the values persist while the user switches
 * between the two. The password step launches onSubmit in a coroutine, calls onSubmitted on
 * success and shows the failure message otherwise. WithdrawMethodChip draws the two pill toggles
 * that choose the method.
 */
package cn.prilavik.chat.ui.screens.me

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.prilavik.chat.ui.components.AppButton
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.ButtonVariant
import cn.prilavik.chat.ui.components.PaymentPasswordDialog
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.surface
import cn.prilavik.chat.ui.theme.textPrimary
import cn.prilavik.chat.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 提交提现：输入收款信息后设置/核对支付密码，再提交。 */
@Composable
fun WithdrawDialog(
    balance: Int,
    submitEnabled: Boolean,
    onSetupPaymentPassword: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: suspend (amount: Int, method: String, payeeName: String, payee: String, receiptUri: Uri, paymentPassword: String) -> Unit,
    onSubmitted: () -> Unit
) {
    // The scope belongs to this composition, so a submit coroutine still running when
    // WithdrawDialog leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // The amount is held as raw text and parsed below, because the text field needs a String
    // value.
    var amount by remember { mutableStateOf("") }
    // Only "wechat" and "alipay" are ever assigned, and every label check treats any value other
    // than "alipay" as WeChat.
    var method by remember { mutableStateOf("wechat") }
    var payeeName by remember { mutableStateOf("") }
    var payee by remember { mutableStateOf("") }
    // Stays null until an image is picked and is required before submitting.
    var receiptUri by remember { mutableStateOf<Uri?>(null) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Guards against a double submit, and while true it also blocks dismissing, method changes and
    // re-picking the image.
    var submitting by remember { mutableStateOf(false) }
    // Set when onSubmit fails and shown in both the form and the password dialog, then cleared by
    // pressing submit or closing the password dialog.
    var payError by remember { mutableStateOf<String?>(null) }
    // A cancelled pick returns null, which keeps any previously chosen image instead of clearing
    // it.
    val receiptPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) receiptUri = uri }
    )
    // toIntOrNull gives null for empty text and for values beyond Int range, so "99999999999"
    // counts as no amount rather than a huge one.
    val amountValue = amount.trim().toIntOrNull()
    val payeeNameValue = payeeName.trim()
    val payeeValue = payee.trim()
    // With balance 500, "0" and "501" are invalid and "500" is valid, so a balance of 0 makes
    // every amount invalid.
    val amountValid = amountValue != null && amountValue > 0 && amountValue <= balance
    // For example "ab_1" passes, "abc" is too short, and "a b c d" fails the pattern because of
    // its spaces.
    val payeeValid = payeeValue.length in ACCOUNT_NO_MIN..ACCOUNT_NO_MAX && ACCOUNT_NO_PATTERN.matches(payeeValue)
    // Length is counted in UTF-16 chars, and at least one non-digit is required, so "12" is
    // rejected while a two-character Chinese name passes.
    val payeeNameValid = payeeNameValue.length in ACCOUNT_NAME_MIN..ACCOUNT_NAME_MAX && payeeNameValue.any { !it.isDigit() }
    val canSubmit = amountValid && payeeValid && payeeNameValid && receiptUri != null && !submitting
    // An inline error appears only for an over-balance amount, while empty or zero input is left
    // to the hint line.
    val amountError = when {
        amountValue == null -> null
        amountValue > balance -> "可提现金额不足"
        else -> null
    }
    // Errors stay hidden while a field is empty, so a fresh form shows no red text.
    val payeeError = if (payeeValue.isEmpty() || payeeValid) null else "收款账号需 $ACCOUNT_NO_MIN-$ACCOUNT_NO_MAX 位，仅支持字母、数字与 @ _ - ."
    val payeeNameError = if (payeeNameValue.isEmpty() || payeeNameValid) null else "真实姓名需 $ACCOUNT_NAME_MIN-$ACCOUNT_NAME_MAX 字"
    val payeeNameTrimmed = payeeNameValue
    val payeeTrimmed = payeeValue
    val accountLabel = if (method == "alipay") "支付宝账号" else "微信号"

    // Hiding the form instead of stacking dialogs means only one window is ever shown.
    if (!showPasswordDialog) {
    // Dismissing the form does nothing while a submission is in flight.
    Dialog(onDismissRequest = { if (!submitting) onDismiss() }) {
        Column(
            modifier = Modifier
                .widthIn(min = 260.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(surface)
                .border(1.dp, divider, RoundedCornerShape(18.dp))
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            Text(text = "提交提现", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))

            Text(text = "提现金额（橘子币，1—$balance）", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            AppTextField(
                value = amount,
                onValueChange = { input -> amount = input.filter { it.isDigit() } },
                placeholder = "输入提现金额",
                keyboardType = KeyboardType.Number
            )
            if (amountError != null) {
                Spacer(Modifier.height(4.dp))
                Text(text = amountError, color = danger, fontSize = 11.sp)
            }

            Spacer(Modifier.height(12.dp))
            Text(text = "收款方式", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                WithdrawMethodChip(
                    label = "微信",
                    selected = method == "wechat",
                    enabled = !submitting,
                    modifier = Modifier.weight(1f),
                    onClick = { method = "wechat" }
                )
                WithdrawMethodChip(
                    label = "支付宝",
                    selected = method == "alipay",
                    enabled = !submitting,
                    modifier = Modifier.weight(1f),
                    onClick = { method = "alipay" }
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = accountLabel,
                color = textSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(6.dp))
            AppTextField(
                value = payee,
                onValueChange = { payee = it.take(ACCOUNT_NO_MAX) },
                placeholder = if (method == "alipay") "请输入支付宝账号" else "请输入微信号"
            )
            if (payeeError != null) {
                Spacer(Modifier.height(4.dp))
                Text(text = payeeError, color = danger, fontSize = 11.sp)
            }

            Spacer(Modifier.height(12.dp))
            Text(text = "请填写真实姓名", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            AppTextField(
                value = payeeName,
                onValueChange = { payeeName = it.take(ACCOUNT_NAME_MAX) },
                placeholder = "请输入真实姓名"
            )
            if (payeeNameError != null) {
                Spacer(Modifier.height(4.dp))
                Text(text = payeeNameError, color = danger, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "请使用微信/支付宝绑定的收款账号姓名，便于核对到账。",
                color = textSecondary,
                fontSize = 11.sp
            )

            Spacer(Modifier.height(12.dp))
            Text(text = "上传收款码（必填）", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .border(1.dp, divider, RoundedCornerShape(12.dp))
                    .clickable(enabled = !submitting) {
                        // ImageOnly limits the picker to images, and the chosen image arrives
                        // through receiptPicker's onResult.
                        receiptPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center
            ) {
                if (receiptUri != null) {
                    AsyncImage(
                        model = receiptUri,
                        contentDescription = "收款码预览",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text(text = "点击上传收款码截图", color = textSecondary, fontSize = 12.sp)
                }
            }

            if (payError != null) {
                Spacer(Modifier.height(8.dp))
                Text(text = payError!!, color = danger, fontSize = 11.sp)
            }

            Spacer(Modifier.height(14.dp))
            // Only the first matching case is shown, in this priority: both fields empty, then
            // name, account, over-balance, missing image, invalid amount. For example, with the
            // name filled and the account empty, the account hint wins over any amount problem.
            val hint = when {
                payeeNameTrimmed.isEmpty() && payeeTrimmed.isEmpty() -> "请填写收款账号与真实姓名后提交"
                !payeeNameValid -> "真实姓名需 $ACCOUNT_NAME_MIN-$ACCOUNT_NAME_MAX 字"
                !payeeValid -> "收款账号需 $ACCOUNT_NO_MIN-$ACCOUNT_NO_MAX 位，仅支持字母、数字与 @ _ - ."
                amountValue != null && amountValue > 0 && amountValue > balance -> "可提现金额不足"
                amountValue != null && amountValue > 0 && receiptUri == null -> "请上传收款码"
                amountValue == null || amountValue <= 0 -> "请输入正确的提现金额"
                else -> null
            }
            if (hint != null) {
                Text(text = hint, color = textSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                AppButton(
                    text = "取消",
                    onClick = { if (!submitting) onDismiss() },
                    variant = ButtonVariant.Ghost,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(10.dp))
                // This button only opens the password step, and onSubmit itself runs from
                // doSubmit.
                AppButton(
                    text = "提交",
                    onClick = {
                        if (canSubmit) {
                            // Clears a stale error left by an earlier failed attempt before the
                            // password dialog opens.
                            payError = null
                            showPasswordDialog = true
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
    }

    if (showPasswordDialog) {
        // amountValue is non-null whenever canSubmit allowed this step, so the 0 fallback only
        // keeps the expression non-null.
        val payMessage = "确认提现 ${amountValue ?: 0} 橘子币到${if (method == "alipay") "支付宝" else "微信"}（${payeeNameTrimmed}）。"
        // The delegated receiptUri cannot be smart-cast, so it is copied to a local before the
        // null check. The checks are repeated here because the password dialog can call this more
        // than once.
        val doSubmit: (String) -> Unit = { password ->
            if (!submitting && amountValue != null) {
                val uri = receiptUri
                if (uri != null) {
                    // Setting submitting before launching rejects a second tap that arrives before
                    // the coroutine starts.
                    submitting = true
                    payError = null
                    scope.launch {
                        // The trimmed account values are sent. A success leaves showPasswordDialog
                        // unchanged and hands control to onSubmitted.
                        runCatching { onSubmit(amountValue, method, payeeNameTrimmed, payeeTrimmed, uri, password) }
                            .onSuccess { onSubmitted() }
                            .onFailure { payError = it.message ?: "提交失败，请稍后重试" }
                        // Reached after success and after failure alike, which re-enables the
                        // dialog buttons.
                        submitting = false
                    }
                }
            }
        }
        // onSetup closes this step without checking submitting and then calls
        // onSetupPaymentPassword. submitEnabled comes straight from the caller.
        PaymentPasswordDialog(
            title = "确认提现",
            message = payMessage,
            submitEnabled = submitEnabled,
            submitting = submitting,
            errorText = payError,
            onSubmit = doSubmit,
            onDismiss = {
                if (!submitting) {
                    // Closing returns to the form with every entered value kept.
                    showPasswordDialog = false
                    payError = null
                }
            },
            onSetup = {
                showPasswordDialog = false
                onSetupPaymentPassword()
            }
        )
    }
}

/**
 * These bounds drive both the account validity check and the text of its error and hint messages.
 */
private const val ACCOUNT_NO_MIN = 4

private const val ACCOUNT_NO_MAX = 64

/**
 * Bounds for the real name, applied to its trimmed length.
 */
private const val ACCOUNT_NAME_MIN = 2

private const val ACCOUNT_NAME_MAX = 20

/**
 * The anchored pattern requires every character to be an ASCII letter, a digit, or one of @ _ . -,
 * and it needs at least one character.
 */
private val ACCOUNT_NO_PATTERN = Regex("^[A-Za-z0-9@_.-]+$")

/**
 * A pill toggle in which selection changes the background, border, text colour and weight. A
 * disabled chip ignores clicks but looks the same as an enabled one.
 */
@Composable
internal fun WithdrawMethodChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The corner radius of 19dp is half the 38dp height, which gives fully rounded ends.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(if (selected) orangeSoft else bg)
            .border(
                1.dp,
                if (selected) orange.copy(alpha = 0.45f) else divider,
                RoundedCornerShape(19.dp)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) orange else textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}
