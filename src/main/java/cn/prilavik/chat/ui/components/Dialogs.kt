/*
 * Wraps AlertDialog in the app's palette as confirm, scrollable message, text input, report and
 * six-digit payment password dialogs, with DialogInput as the shared field. Several dialogs accept
 * more than one parameter for the same purpose, such as message and text or onConfirm and
 * onSubmit, and settle them with an elvis chain so the first non-null one wins. Typed text lives
 * in remembered state, so it resets when a dialog leaves composition and returns. The report and
 * payment dialogs block dismissal while their busy flag is set.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary

/**
 * 确认对话框：标题 + 正文 + [取消] [确认]。
 * 正文可用 message / text / description / body 传入；确认文字可用 confirmText / confirmLabel；
 * danger / destructive / isDanger 任一为 true 时确认按钮用危险色。
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String? = null,
    confirmText: String = "确定",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String = "取消",
    danger: Boolean = false,
    destructive: Boolean = false,
    isDanger: Boolean = false,
    text: String? = null,
    description: String? = null,
    body: String? = null,
    confirmLabel: String? = null,
) {
    // Example: message null, text "A" and body "B" show "A"; when all four are null the body slot
    // is omitted.
    val content = message ?: text ?: description ?: body
    // Any one of the three flags turns the confirm label red.
    val red = danger || destructive || isDanger
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = { Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = content?.let { { Text(it, color = textSecondary, fontSize = 14.sp, lineHeight = 21.sp) } },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // confirmLabel, when given, overrides confirmText even if confirmText was also
                // passed.
                Text(confirmLabel ?: confirmText, color = if (red) Danger else orangeDeep, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissText, color = textSecondary) }
        },
    )
}

/** 只有一个"知道了"按钮的消息对话框；长正文可滚动。 */
@Composable
fun MessageDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    confirmText: String = "知道了",
) {
    // There is no separate dismiss button: the single button, outside taps and back all call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = { Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // The enclosing column caps the body at 360dp and scrolls, so long text cannot
                // push the button off screen.
                Text(message, color = textSecondary, fontSize = 14.sp, lineHeight = 21.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(confirmText, color = orangeDeep, fontWeight = FontWeight.SemiBold)
            }
        },
    )
}

/**
 * 单行/多行输入对话框。initial（或 initialValue）为预填内容，label 为输入框上方的小标签。
 * 点确认把当前文字交给 onConfirm，关闭由调用方决定。
 */
@Composable
fun InputDialog(
    title: String,
    initial: String = "",
    placeholder: String = "",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    label: String? = null,
    initialValue: String? = null,
) {
    // initialValue wins over initial when non-null; remember has no keys, so later changes to
    // either are ignored while the dialog stays shown.
    var value by remember { mutableStateOf(initialValue ?: initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = { Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                if (label != null) {
                    Text(label, color = textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                }
                // Text is stored exactly as typed, with no trimming or length limit, and onConfirm
                // receives it unchanged.
                DialogInput(value = value, onValueChange = { value = it }, placeholder = placeholder)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value) }) {
                Text(confirmText, color = orangeDeep, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) }
        },
    )
}

/** 举报类型（提交时作为 type 传出）。 */
private val ReportTypes = listOf("垃圾广告", "色情低俗", "诈骗", "骚扰辱骂", "违法违规", "其他")

/**
 * 举报对话框：选一个举报类型 + 可选补充说明。reason 为预选的类型；reporting 时按钮不可点并显示小圈。
 * onConfirm(type, note)。
 */
@Composable
fun ReportDialog(
    title: String,
    reporting: Boolean,
    reason: String?,
    onDismiss: () -> Unit,
    onConfirm: (type: String, reason: String) -> Unit,
    error: String? = null,
) {
    // A preset reason is preselected only when it equals one of ReportTypes exactly; otherwise
    // nothing is selected and submit stays disabled until a type is tapped.
    var type by remember { mutableStateOf(reason?.takeIf { it in ReportTypes }) }
    var note by remember { mutableStateOf("") }
    // Outside taps and back are ignored while reporting, matching the disabled cancel button and
    // chips.
    AlertDialog(
        onDismissRequest = { if (!reporting) onDismiss() },
        containerColor = cardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = { Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("请选择举报类型", color = textSecondary, fontSize = 12.sp)
                // chunked(3) lays the six types out as two rows of three equally weighted chips.
                ReportTypes.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { t ->
                            val selected = t == type
                            Text(
                                t,
                                color = if (selected) orangeDeep else textMain,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(AppRadius.capsule))
                                    .background(if (selected) orangeSoft else cardWhite)
                                    .border(1.dp, if (selected) orange else divider, RoundedCornerShape(AppRadius.capsule))
                                    .clickable(enabled = !reporting) { type = t }
                                    .padding(vertical = 7.dp),
                            )
                        }
                    }
                }
                // Typed or pasted text is cut to 200 characters, e.g. pasting 250 keeps the first
                // 200.
                DialogInput(
                    value = note,
                    onValueChange = { note = it.take(200) },
                    placeholder = "补充说明（选填）",
                    singleLine = false,
                )
                // Shown only when error holds some non-whitespace text.
                if (!error.isNullOrBlank()) {
                    Text(error, color = danger, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { type?.let { onConfirm(it, note.trim()) } },
                enabled = type != null && !reporting,
            ) {
                // The button needs a selected type and no request in progress; the note is trimmed
                // of surrounding whitespace before it reaches onConfirm.
                if (reporting) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
                } else {
                    // The label is red once a type is chosen and grey before that.
                    Text("提交", color = if (type != null) danger else textTertiary, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !reporting) { Text("取消", color = textSecondary) }
        },
    )
}

/** 支付密码长度。 */
private const val PAY_PASSWORD_LENGTH = 6

/**
 * 支付密码对话框：输入 6 位数字支付密码后确认。
 * - 未设置支付密码（hasPaymentPassword=false）时只提示并给出"去设置"（onSetPassword / onSetup）。
 * - loading / submitting 时不可关闭、不可重复提交；error / errorText 显示在输入框下。
 * - 确认回调可用 onConfirm 或 onSubmit 传入；submitEnabled=false 时确认按钮不可点。
 * - 已设置密码时，有设置回调则在输入框下给出"设置/修改支付密码"入口。
 */
@Composable
fun PaymentPasswordDialog(
    title: String,
    message: String? = null,
    onDismiss: () -> Unit,
    hasPaymentPassword: Boolean = true,
    loading: Boolean = false,
    error: String? = null,
    onConfirm: ((String) -> Unit)? = null,
    onSetPassword: (() -> Unit)? = null,
    submitEnabled: Boolean = true,
    submitting: Boolean = false,
    errorText: String? = null,
    onSubmit: ((String) -> Unit)? = null,
    onSetup: (() -> Unit)? = null,
) {
    // Either flag counts as busy. From each pair the first non-null value is used, e.g. with both
    // onConfirm and onSubmit set, onConfirm is called.
    val busy = loading || submitting
    val errorShown = error ?: errorText
    val submit = onConfirm ?: onSubmit
    val setup = onSetPassword ?: onSetup
    // The typed password is not cleared after a failed submit, so the user can correct it and
    // retry.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = cardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = { Text(title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!message.isNullOrBlank()) {
                    Text(message, color = textSecondary, fontSize = 14.sp, lineHeight = 21.sp)
                }
                // Without a payment password no field is shown, only the prompt and the set-up
                // button.
                if (!hasPaymentPassword) {
                    Text("你还没有设置支付密码，请先设置后再支付。", color = textMain, fontSize = 14.sp, lineHeight = 21.sp)
                } else {
                    // Non-digits are removed and the result is capped at six, e.g. pasting
                    // "12a3456789" leaves "123456".
                    DialogInput(
                        value = password,
                        onValueChange = { input -> password = input.filter { it.isDigit() }.take(PAY_PASSWORD_LENGTH) },
                        placeholder = "请输入 $PAY_PASSWORD_LENGTH 位支付密码",
                        password = true,
                        enabled = !busy,
                    )
                    // With a set-up callback, a forgotten or changed password can be reset from here.
                    if (setup != null) {
                        Text(
                            "设置/修改支付密码",
                            color = orangeDeep,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable(enabled = !busy, onClick = setup),
                        )
                    }
                }
                // The error line appears in both modes, below the field or below the set-up
                // prompt.
                if (!errorShown.isNullOrBlank()) {
                    Text(errorShown, color = danger, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            if (!hasPaymentPassword) {
                // With no set-up callback the button is still shown but disabled.
                TextButton(onClick = { setup?.invoke() }, enabled = setup != null) {
                    Text("去设置", color = orangeDeep, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // All four must hold: submitEnabled, not busy, exactly six digits, and a submit
                // callback. Example: five digits entered leaves the button disabled and grey.
                val canSubmit = submitEnabled && !busy && password.length == PAY_PASSWORD_LENGTH && submit != null
                TextButton(onClick = { submit?.invoke(password) }, enabled = canSubmit) {
                    // While busy a spinner replaces the label; the button is already disabled
                    // then, because canSubmit requires not busy.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
                    } else {
                        Text("确认支付", color = if (canSubmit) orangeDeep else textTertiary, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消", color = textSecondary) }
        },
    )
}

/** 对话框内的输入框：浅底圆角，占位字灰色。 */
@Composable
private fun DialogInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    password: Boolean = false,
    enabled: Boolean = true,
) {
    // The placeholder Text and the BasicTextField are stacked in one Box, so the placeholder shows
    // underneath an empty field.
    val shape = RoundedCornerShape(12.dp)
    // Multi-line fields start at twice the single-line minimum height and align their content to
    // the top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 44.dp else 88.dp)
            .clip(shape)
            .background(orangeSoft.copy(alpha = 0.35f))
            .border(1.dp, divider, shape)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
    ) {
        // The placeholder disappears as soon as value holds any character.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(placeholder, color = textTertiary, fontSize = 14.sp)
        }
        // Password mode masks the characters, spaces them 4sp apart and asks for a numeric
        // password keyboard; otherwise default options and no transformation apply.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            textStyle = TextStyle(color = textMain, fontSize = 14.sp, letterSpacing = if (password) 4.sp else 0.sp),
            cursorBrush = SolidColor(orange),
            visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
