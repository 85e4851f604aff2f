/*
 * Renders the body of a withdrawal-request dialog as one scrollable Compose column with an amount
 * field, a two-way payout-method choice, account number and name fields, an image picker for a
 * payout code, and a submit button. Every editable value lives in a MutableState passed in by the
 * caller, so each edit writes straight back to caller-owned state. Validation results (the three
 * error strings, missingFields, canSubmit) arrive already computed and are only displayed here.
 * While submitting.value is true, every input, the close box and the picker are disabled. Submit
 * sends nothing itself; it only raises askingPassword for the caller to act on.
 */
package cn.prilavik.chat.ui.screens.me

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import coil.compose.AsyncImage

/**
 * Holds references to caller state and precomputed flags so Content() can read them; being
 * private, it is usable only inside this file.
 */
private class WithdrawDialogContent(
    private val coins: Int,
    private val amountError: String?,
    private val accountPlaceholder: String,
    private val accountNoError: String?,
    private val accountNameError: String?,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val missingFields: String?,
    private val canSubmit: Boolean,
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val amountText: MutableState<String>,
    private val method: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val accountName: MutableState<String>,
    private val qrUri: MutableState<Uri?>,
    private val payError: MutableState<String>,
    private val askingPassword: MutableState<Boolean>,
) {
    /**
     * Reads each MutableState's value during composition, so any change the caller makes to them
     * recomposes the matching field.
     */
    @Composable
    fun Content() {
        // Caps the dialog at 580dp tall and lets content past that scroll, so small screens still
        // reach the submit button.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 580.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "申请提现", color = textMain, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // The close box is disabled while submitting, so onDismiss cannot fire
                // mid-request.
                Box(
                    modifier = Modifier.size(28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(enabled = !submitting.value, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close, contentDescription = "关闭",
                        tint = textSecondary, modifier = Modifier.size(18.dp),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Both figures interpolate coins, so the whole balance is shown as withdrawable.
            Text(
                "余额 $coins 橘子币，可提现 $coins",
                color = textSecondary, fontSize = 12.sp,
            )
            // The amount field below keeps only digits and at most nine of them, e.g. typing
            // "12a34" stores "1234"; nine digits top out at 999,999,999, below Int's maximum of
            // 2,147,483,647.
            Spacer(Modifier.height(14.dp))

            // 提现金额
            AppTextField(
                value = amountText.value,
                onValueChange = { amountText.value = it.filter(Char::isDigit).take(9) },
                label = "提现金额",
                keyboardType = KeyboardType.Number,
                enabled = !submitting.value,
                isError = amountError != null,
                errorText = amountError,
            )
            Spacer(Modifier.height(14.dp))

            // 收款方式
            Text("收款方式", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // The method is kept as the plain string "wechat" or "alipay"; a chip shows selected
            // only on an exact match, so any other value in method leaves both unselected.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                WithdrawMethodChip(
                    label = "微信", selected = method.value == "wechat",
                    enabled = !submitting.value,
                    onClick = { method.value = "wechat" },
                    modifier = Modifier.weight(1f),
                )
                WithdrawMethodChip(
                    label = "支付宝", selected = method.value == "alipay",
                    enabled = !submitting.value,
                    onClick = { method.value = "alipay" },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(14.dp))

            // 账号
            Text("收款账号", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The account field's hint comes from accountPlaceholder, and input is cut to 64
            // characters on every change, so pasted text longer than that is truncated rather than
            // rejected.
            Spacer(Modifier.height(8.dp))
            AppTextField(
                value = accountNo.value,
                onValueChange = { accountNo.value = it.take(64) },
                label = accountPlaceholder,
                enabled = !submitting.value,
                isError = accountNoError != null,
                errorText = accountNoError,
            )
            Spacer(Modifier.height(14.dp))

            // 真实姓名
            Text("真实姓名", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The name is cut to 20 characters per change; errors shown here come from
            // accountNameError, not from this truncation.
            Spacer(Modifier.height(8.dp))
            AppTextField(
                value = accountName.value,
                onValueChange = { accountName.value = it.take(20) },
                label = "与账号实名一致",
                enabled = !submitting.value,
                isError = accountNameError != null,
                errorText = accountNameError,
            )
            Spacer(Modifier.height(14.dp))

            // 收款码
            Text("收款码", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // Tapping the 104dp box launches the system photo picker limited to images; the chosen
            // Uri reaches qrUri only through the launcher's result callback, which is set up by
            // whoever created picker.
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .border(1.dp, divider, RoundedCornerShape(12.dp))
                    .clickable(enabled = !submitting.value) {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A null qrUri shows the add placeholder; otherwise the picked image is loaded and
                // cropped to fill the rounded box.
                if (qrUri.value == null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Add, contentDescription = "上传收款码",
                            tint = textSecondary, modifier = Modifier.size(24.dp),
                        )
                        Spacer(Modifier.height(3.dp))
                        Text("上传收款码", color = textSecondary, fontSize = 10.sp)
                    }
                } else {
                    AsyncImage(
                        model = qrUri.value,
                        contentDescription = "收款码",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "请上传本人微信/支付宝收款码，审核通过后到账",
                color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )

            Spacer(Modifier.height(10.dp))
            // When missingFields is non-null it replaces the password hint, so the user sees what
            // still blocks submission.
            Text(
                missingFields ?: "提交前需要验证 6 位支付密码",
                color = textSecondary,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(10.dp))

            // The label and loading spinner both follow submitting.value, while enablement follows
            // canSubmit alone.
            PrimaryButton(
                text = if (submitting.value) "提交中…" else "提交提现申请",
                onClick = submit@{
                    // Clears any earlier password error on every press, even one that goes on to
                    // be blocked by the check below.
                    payError.value = ""
                    // Repeats the canSubmit check inside the handler so the password step cannot
                    // open if the lambda runs while submission is not allowed.
                    if (!canSubmit) return@submit
                    // Only raises the flag; showing the password prompt and sending the request
                    // are left to whatever observes askingPassword.
                    askingPassword.value = true
                },
                enabled = canSubmit,
                loading = submitting.value,
            )
        }
    }
}
