/*
 * Runs the chat's money features: composing red packets, transfers and gifts, collecting or first
 * setting a payment password, and showing detail dialogs for the resulting cards. MoneyFlow reads
 * a draft and a step that the caller holds in MutableState. A form dialog checks its input and
 * passes a new draft to toPassword, which moves the step on. The password dialogs call back into
 * MoneyFlow, which submits through ChatViewModel and acts on the MoneyOutcome. Setting the draft
 * to null closes the whole flow. The detail dialogs fetch their data from the view model when
 * shown and let the user claim a red packet or accept or refund a transfer.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.ChatCard
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftType
import cn.prilavik.chat.data.model.RedPacketDetail
import cn.prilavik.chat.data.model.RedPacketKind
import cn.prilavik.chat.data.model.Transfer
import cn.prilavik.chat.data.model.TransferStatus
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.ChatViewModel
import cn.prilavik.chat.data.state.MoneyOutcome
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.FieldBg
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.OrangeSoft
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import kotlinx.coroutines.launch

/**
 * Both password dialogs and PasswordField rely on this value. Input is cut to this many digits,
 * and confirm buttons stay disabled until exactly this many have been entered.
 */
private const val PASSWORD_LENGTH = 6

/**
 * 红包 / 转账 / 礼物的整个流程：填表（FORM）→ 输入支付密码（PASSWORD）；
 * 还没设过支付密码时先设置（SET_PASSWORD），设好后直接用它提交。
 */
@Composable
internal fun MoneyFlow(
    draftState: MutableState<MoneyDraft?>,
    stepState: MutableState<MoneyStep>,
    vm: ChatViewModel,
    isGroup: Boolean,
    members: List<User>,
    meId: Long,
    hasPaymentPassword: Boolean,
    onPasswordSet: () -> Unit,
    snack: SnackbarHostState,
) {
    // 在提前返回之前取：关掉对话框后提示条还要在这个作用域里显示完。
    val scope = rememberCoroutineScope()
    // A null draft means no money flow is open, so nothing is drawn.
    val draft = draftState.value ?: return
    // Set while a submit or password-setting request runs. It blocks a second submit and is passed
    // to the password dialogs to disable their buttons.
    var busy by remember { mutableStateOf(false) }
    // Keyed on the draft and the step, so moving to another step or draft starts with no stale
    // error message.
    var error by remember(draft, stepState.value) { mutableStateOf<String?>(null) }
    // Clears the draft, which closes every dialog, and resets the step to FORM so the next draft
    // opens on its form rather than on a password step.
    val close = {
        draftState.value = null
        stepState.value = MoneyStep.FORM
    }
    // Shared by both password paths. A call that arrives while a request is in flight returns at
    // once, so a double tap cannot send money twice.
    val submit: (String) -> Unit = submit@{ password ->
        if (busy) return@submit
        busy = true
        error = null
        scope.launch {
            // The finally block clears busy even if submitMoney throws. An exception still leaves
            // the coroutine, and the when below is then skipped.
            val outcome = try {
                submitMoney(vm, draft, password)
            } finally {
                busy = false
            }
            // Ok closes the flow and reports success. PAYMENT_PASSWORD_NOT_SET keeps the draft and
            // moves to the set-password step. PAYMENT_PASSWORD_INVALID keeps the password dialog
            // open with the message, so the user can retry. Any other failure closes the flow and
            // shows the message in the snackbar.
            when (outcome) {
                is MoneyOutcome.Ok -> {
                    // showSnackbar suspends until the bar goes away, so the dialog is closed first
                    // rather than after the message times out.
                    close()
                    snack.showSnackbar(
                        when (draft) {
                            is MoneyDraft.Transfer -> "转账已发送"
                            is MoneyDraft.RedPacket -> "红包已发送"
                            is MoneyDraft.Gift -> "礼物已送出"
                        },
                    )
                }
                is MoneyOutcome.Fail -> when (outcome.code) {
                    "PAYMENT_PASSWORD_NOT_SET" -> stepState.value = MoneyStep.SET_PASSWORD
                    "PAYMENT_PASSWORD_INVALID" -> error = outcome.message
                    else -> {
                        // Closing here throws away the draft. After such a failure the user must
                        // fill in the form again.
                        close()
                        snack.showSnackbar(outcome.message)
                    }
                }
            }
        }
    }
    // Called by the forms with a checked draft. If the caller's hasPaymentPassword is false, the
    // user sets a password first. If it is true but the server still reports no password, submit's
    // NOT_SET branch reaches the same step.
    val toPassword = { next: MoneyDraft ->
        draftState.value = next
        stepState.value = if (hasPaymentPassword) MoneyStep.PASSWORD else MoneyStep.SET_PASSWORD
    }
    // Only one dialog is shown at a time, chosen by the step. The draft type picks which form
    // appears.
    when (stepState.value) {
        // The current user is filtered out of the member lists, so a red packet or gift cannot be
        // aimed at the sender.
        MoneyStep.FORM -> when (draft) {
            is MoneyDraft.RedPacket -> RedPacketFormDialog(draft, isGroup, members.filter { it.id != meId }, toPassword, close)
            is MoneyDraft.Transfer -> TransferFormDialog(draft, toPassword, close)
            is MoneyDraft.Gift -> GiftFormDialog(draft, vm, isGroup, members.filter { it.id != meId }, toPassword, close)
        }
        // The summary text comes from the stored draft, so the user sees what the password will
        // authorise.
        MoneyStep.PASSWORD -> PaymentPasswordDialog(
            summary = moneySummary(draft),
            busy = busy,
            error = error,
            onConfirm = submit,
            onDismiss = close,
        )
        // Setting the password and paying share one confirm. When the password is saved, the same
        // digits are used at once to submit the draft.
        MoneyStep.SET_PASSWORD -> SetPaymentPasswordDialog(
            busy = busy,
            error = error,
            onConfirm = { password ->
                if (!busy) {
                    busy = true
                    error = null
                    scope.launch {
                        val failure = try {
                            // A null result means the password was saved. Any other value is a
                            // message to show.
                            vm.setPaymentPassword(password)
                        } finally {
                            busy = false
                        }
                        // By this point the finally block has already cleared busy, so the submit
                        // call below passes its busy guard instead of returning early.
                        if (failure == null) {
                            // Lets the caller record that a password now exists, so later drafts
                            // go straight to the PASSWORD step.
                            onPasswordSet()
                            // The step is switched before submitting. A wrong-password or NOT_SET
                            // answer from submit then lands on a dialog that can show it.
                            stepState.value = MoneyStep.PASSWORD
                            submit(password)
                        } else {
                            error = failure
                        }
                    }
                }
            },
            onDismiss = close,
        )
    }
}

/**
 * Maps each draft type to its view model call. A blank transfer note is sent as null. A red packet
 * target of zero or below is sent as null, meaning no specific recipient.
 */
private suspend fun submitMoney(vm: ChatViewModel, draft: MoneyDraft, password: String): MoneyOutcome<Unit> =
    when (draft) {
        is MoneyDraft.Transfer -> vm.sendTransfer(draft.amount, draft.note.ifBlank { null }, password)
        is MoneyDraft.RedPacket -> vm.sendRedPacket(
            draft.kind,
            draft.amount,
            draft.count,
            draft.targetUserId.takeIf { it > 0L },
            draft.greeting,
            password,
        )
        is MoneyDraft.Gift -> vm.sendGift(draft.item, draft.receiverId, password)
    }

/**
 * One-line description shown above the password field. For example, Transfer(amount = 50) gives
 * "转账 50 橘子币". A gift to a receiver with a blank name uses the fallback word for the other party.
 */
private fun moneySummary(draft: MoneyDraft): String = when (draft) {
    is MoneyDraft.Transfer -> "转账 ${draft.amount} 橘子币"
    is MoneyDraft.RedPacket -> "发红包 ${draft.amount} 橘子币"
    is MoneyDraft.Gift -> "送给 ${draft.receiverName.ifBlank { "对方" }}：${giftTitle(draft.item)} · ${draft.item.priceCoins} 橘子币"
}

/**
 * Prefers the catalog name and builds one from the type fields only when the name is blank. For
 * VIP, the day suffix is added even when a name exists, because the + applies after ifBlank. Level
 * 3 for 30 days with a blank name gives "VIP3（30天）". A durationDays of 0 adds nothing.
 */
private fun giftTitle(item: GiftCatalogItem): String = when (item.giftType) {
    GiftType.PRETTY_ID -> item.name.ifBlank { "靓号 ${item.prettyIdNumber}" }
    GiftType.VIP -> item.name.ifBlank { "VIP${item.vipLevel}" } +
        (item.durationDays.takeIf { it > 0 }?.let { "（${it}天）" } ?: "")
}

@Composable
private fun NumberField(value: String, onChange: (String) -> Unit, label: String) {
    // Non-digits are dropped, so pasting "1,000" gives "1000". The cap of 9 digits keeps any value
    // at or below 999,999,999, which is under Int.MAX_VALUE. The forms' toIntOrNull calls
    // therefore only return null for an empty field.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(9)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A clickable pill. Being selected changes the text colour, weight and background together.
    Text(
        text,
        color = if (selected) Orange else TextSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) OrangeSoft else FieldBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

@Composable
private fun MemberChooser(members: List<User>, selectedId: Long, onPick: (User) -> Unit) {
    // With nobody to choose from, a placeholder is shown instead of an empty list. The caller's
    // selection then stays unset, and its own check reports the missing recipient.
    if (members.isEmpty()) {
        Text("暂无可选成员", color = TextTertiary, fontSize = 12.sp)
        return
    }
    // The height cap makes a long member list scroll inside the dialog instead of stretching it.
    LazyColumn(Modifier.heightIn(max = 180.dp)) {
        // Keyed by user id so rows keep their identity when the list changes. The row whose id
        // matches selectedId is highlighted, and a selectedId of 0 highlights none.
        items(members, key = { it.id }) { user ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (user.id == selectedId) OrangeSoft else androidx.compose.ui.graphics.Color.Transparent)
                    .clickable { onPick(user) }
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar takes both the URL and the display name, so it has something to draw
                // even without an image.
                Avatar(url = user.avatar, name = user.displayName, size = 28.dp, cornerRadius = 8.dp)
                Spacer(Modifier.width(8.dp))
                Text(user.displayName, color = TextMain, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun RedPacketFormDialog(
    draft: MoneyDraft.RedPacket,
    isGroup: Boolean,
    members: List<User>,
    onConfirm: (MoneyDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // All fields are seeded from the draft once, because remember has no keys. Outside a group the
    // kind is forced to EXCLUSIVE and the kind chips are never shown.
    var kind by remember { mutableStateOf(if (isGroup) draft.kind else RedPacketKind.EXCLUSIVE) }
    // An amount of 0 shows as an empty field rather than "0", so the user types over nothing.
    var amount by remember { mutableStateOf(draft.amount.takeIf { it > 0 }?.toString().orEmpty()) }
    // The count starts at "1" when the draft has no positive count.
    var count by remember { mutableStateOf(draft.count.takeIf { it > 0 }?.toString() ?: "1") }
    // The stored target id is looked up again in the filtered member list. An id of 0 or an
    // unknown id leaves no selection.
    var target by remember { mutableStateOf(members.firstOrNull { it.id == draft.targetUserId }) }
    // The greeting may be blank here. The submit path passes it on unchanged.
    var greeting by remember { mutableStateOf(draft.greeting) }
    // The form's own validation message. It is separate from MoneyFlow's submit error.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发红包") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Kind chips appear only in groups. In a one-to-one chat the packet is always
                // exclusive to the other person.
                if (isGroup) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Chip("拼手气", kind == RedPacketKind.LUCKY) { kind = RedPacketKind.LUCKY }
                        Chip("普通", kind == RedPacketKind.AVERAGE) { kind = RedPacketKind.AVERAGE }
                        Chip("专属", kind == RedPacketKind.EXCLUSIVE) { kind = RedPacketKind.EXCLUSIVE }
                    }
                }
                // The amount is a total across all packets, not a per-packet value.
                NumberField(amount, { amount = it }, "总金额（橘子币）")
                // A packet count is only asked for in group lucky or average packets. Every other
                // case sends exactly one packet.
                if (isGroup && kind != RedPacketKind.EXCLUSIVE) {
                    NumberField(count, { count = it }, "红包个数")
                }
                // Choosing a recipient is only possible in group exclusive packets. In a
                // one-to-one chat the target stays unset and is sent as 0.
                if (isGroup && kind == RedPacketKind.EXCLUSIVE) {
                    Text("发给：${target?.displayName ?: "请选择"}", color = TextSecondary, fontSize = 13.sp)
                    MemberChooser(members, target?.id ?: 0L) { target = it }
                }
                // The greeting is capped at 30 characters as it is typed.
                OutlinedTextField(
                    value = greeting,
                    onValueChange = { greeting = it.take(30) },
                    label = { Text("祝福语") },
                    placeholder = { Text("恭喜发财，大吉大利") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown below the fields until the next confirm press recomputes it.
                error?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val total = amount.toIntOrNull() ?: 0
                val packets = if (isGroup && kind != RedPacketKind.EXCLUSIVE) count.toIntOrNull() ?: 0 else 1
                error = when {
                    // The first failing check wins. For example, a total of 5 with a count of 10
                    // passes the first two checks and fails the third, because every packet needs
                    // at least 1 coin.
                    total <= 0 -> "请输入金额"
                    // For non-group or exclusive packets, packets is fixed at 1, so this only
                    // triggers on an empty or zero count field.
                    packets <= 0 -> "请输入红包个数"
                    // Ensures the total covers at least one coin for each packet.
                    total < packets -> "每个红包至少 1 橘子币"
                    // Only a group exclusive packet requires a picked recipient.
                    isGroup && kind == RedPacketKind.EXCLUSIVE && target == null -> "请选择领取人"
                    else -> null
                }
                if (error == null) {
                    // A new draft is built from the checked values. targetUserId is 0 unless the
                    // packet is exclusive and has a target, and submitMoney turns 0 into null.
                    onConfirm(
                        MoneyDraft.RedPacket(
                            kind = kind,
                            amount = total,
                            count = packets,
                            targetUserId = if (kind == RedPacketKind.EXCLUSIVE) target?.id ?: 0L else 0L,
                            greeting = greeting.trim(),
                        ),
                    )
                }
            }) { Text("塞钱进红包", color = Orange) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = TextSecondary) } },
    )
}

@Composable
private fun TransferFormDialog(
    draft: MoneyDraft.Transfer,
    onConfirm: (MoneyDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // The amount and note are seeded from the draft once, and an amount of 0 shows as empty.
    var amount by remember { mutableStateOf(draft.amount.takeIf { it > 0 }?.toString().orEmpty()) }
    // The note is optional and may stay blank.
    var note by remember { mutableStateOf(draft.note) }
    // Holds the amount message until the next confirm press.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("转账") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The same digit filter and 9-digit cap as every NumberField.
                NumberField(amount, { amount = it }, "转账金额（橘子币）")
                // The note is capped at 30 characters. Its surrounding spaces are trimmed when the
                // draft is built.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(30) },
                    label = { Text("转账说明（选填）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown only after a confirm press with an empty or zero amount.
                error?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.toIntOrNull() ?: 0
                if (value <= 0) error = "请输入金额"
                else onConfirm(MoneyDraft.Transfer(value, note.trim()))
            }) { Text("转账", color = Orange) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = TextSecondary) } },
    )
}

@Composable
private fun GiftFormDialog(
    draft: MoneyDraft.Gift,
    vm: ChatViewModel,
    isGroup: Boolean,
    members: List<User>,
    onConfirm: (MoneyDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null catalog means it is still loading. An empty list means it loaded with nothing to
    // offer.
    var catalog by remember { mutableStateOf<List<GiftCatalogItem>?>(null) }
    // When set, replaces the gift list with a message that can be tapped to retry.
    var loadError by remember { mutableStateOf<String?>(null) }
    // The chosen gift. It starts empty even when the draft already holds an item.
    var selected by remember { mutableStateOf<GiftCatalogItem?>(null) }
    // Seeded from the draft. In a one-to-one chat this is the only source of the receiver, because
    // no chooser is shown.
    var receiverId by remember { mutableStateOf(draft.receiverId) }
    // Kept next to the id so the summary and the "send to" line can show the name.
    var receiverName by remember { mutableStateOf(draft.receiverName) }
    // Holds the confirm-time validation message.
    var error by remember { mutableStateOf<String?>(null) }
    // A counter used only as the effect key. Each increment reruns the catalog fetch.
    val retry = remember { mutableIntStateOf(0) }
    // Runs once on entry and again on each retry. The load error is cleared first, so the spinner
    // or the old list shows while the fetch runs.
    LaunchedEffect(retry.intValue) {
        // Clearing the error lets the loading branch appear during a retry.
        loadError = null
        // A successful load replaces the whole list. A failure keeps any earlier list but shows
        // the error branch, because that branch is checked first.
        when (val r = vm.giftCatalog()) {
            is MoneyOutcome.Ok -> catalog = r.data
            is MoneyOutcome.Fail -> loadError = r.message
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("送礼物") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The receiver chooser exists only in groups.
                if (isGroup) {
                    // Falls back to a "please choose" prompt while no receiver name is set.
                    Text("送给：${receiverName.ifBlank { "请选择" }}", color = TextSecondary, fontSize = 13.sp)
                    // Picking a member updates the id and the name together.
                    MemberChooser(members, receiverId) {
                        receiverId = it.id
                        receiverName = it.displayName
                    }
                }
                // Copied to a local value so the null and empty checks below smart-cast.
                val list = catalog
                // The order matters: the error is shown first, then the spinner, then the empty
                // message, then the list.
                when {
                    // The whole message is clickable, and tapping it bumps the retry counter.
                    loadError != null -> Text(
                        "${loadError}，点此重试",
                        color = Danger,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { retry.intValue++ },
                    )
                    // Shown while the first load has not returned.
                    list == null -> Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Orange, strokeWidth = 2.dp)
                    }
                    // A successful load with no items.
                    list.isEmpty() -> Text("暂无可赠送的礼物", color = TextTertiary, fontSize = 13.sp)
                    else -> LazyColumn(Modifier.heightIn(max = 240.dp)) {
                        // The selection highlight compares items by equality. A reloaded catalog
                        // keeps the highlight if the new list holds an equal item.
                        items(list) { item ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (item == selected) OrangeSoft else androidx.compose.ui.graphics.Color.Transparent)
                                    .clickable { selected = item }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Uses the same title logic as the password summary.
                                Text(giftTitle(item), color = TextMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                // The price is shown next to each gift title.
                                Text("${item.priceCoins} 橘子币", color = Orange, fontSize = 13.sp)
                            }
                        }
                    }
                }
                // Holds the confirm-time validation message.
                error?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val item = selected
                error = when {
                    // The receiver is checked before the gift, so with neither set only the
                    // receiver message shows.
                    receiverId <= 0L -> "请选择收礼人"
                    // No gift has been picked from the list yet.
                    item == null -> "请选择礼物"
                    else -> null
                }
                if (error == null && item != null) onConfirm(MoneyDraft.Gift(item, receiverId, receiverName))
            }) { Text("赠送", color = Orange) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = TextSecondary) } },
    )
}

@Composable
private fun PaymentPasswordDialog(
    summary: String,
    busy: Boolean,
    error: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed digits stay local and are only passed up on confirm. After a wrong-password error
    // they remain in the field for editing.
    var password by remember { mutableStateOf("") }
    // Outside taps and back presses are ignored while busy, so the dialog cannot close under a
    // running payment.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("请输入支付密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the moneySummary text so the user sees what is being paid.
                Text(summary, color = TextMain, fontSize = 14.sp)
                // The label states the required length from PASSWORD_LENGTH.
                PasswordField(password, { password = it }, "支付密码（$PASSWORD_LENGTH 位数字）")
                // The error comes from MoneyFlow, for example the message for an invalid password.
                error?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && password.length == PASSWORD_LENGTH,
                onClick = { onConfirm(password) },
            ) {
                // The button shows a spinner instead of its label while the request runs.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = Orange, strokeWidth = 2.dp)
                else Text("确定", color = Orange)
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("取消", color = TextSecondary) } },
    )
}

@Composable
private fun SetPaymentPasswordDialog(
    busy: Boolean,
    error: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the first entry of the new password.
    var password by remember { mutableStateOf("") }
    // Holds the second entry, used only to check for a typing mistake.
    var confirm by remember { mutableStateOf("") }
    // Reports a mismatch between the two entries. It is shown in preference to the server error
    // passed in.
    var localError by remember { mutableStateOf<String?>(null) }
    // As in PaymentPasswordDialog, the dialog cannot be dismissed while busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("设置支付密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The explanatory text uses PASSWORD_LENGTH, so it always matches the enforced
                // length.
                Text("首次使用橘子币支付，请先设置 $PASSWORD_LENGTH 位数字支付密码", color = TextSecondary, fontSize = 13.sp)
                // Uses the digit filter and length cap of PasswordField.
                PasswordField(password, { password = it }, "支付密码")
                // Uses the same field type as the first entry.
                PasswordField(confirm, { confirm = it }, "再次输入")
                (localError ?: error)?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && password.length == PASSWORD_LENGTH && confirm.length == PASSWORD_LENGTH,
                onClick = {
                    if (password != confirm) localError = "两次输入的密码不一致"
                    else {
                        // A matching pair clears any earlier mismatch message before the request
                        // starts.
                        localError = null
                        // Hands the digits to MoneyFlow, which saves them and then pays with them.
                        onConfirm(password)
                    }
                },
            ) {
                // The same spinner swap as in the payment dialog.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = Orange, strokeWidth = 2.dp)
                else Text("确定", color = Orange)
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("取消", color = TextSecondary) } },
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // Keeps digits only, caps them at PASSWORD_LENGTH, masks them on screen and asks for a numeric
    // password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(PASSWORD_LENGTH)) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 红包详情：显示领取情况，没领过且还能领时可以「开」。 */
@Composable
internal fun RedPacketDetailDialog(card: ChatCard, vm: ChatViewModel, meId: Long, onDismiss: () -> Unit) {
    // Runs the claim request, which outlives a single recomposition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load.
    var detail by remember { mutableStateOf<RedPacketDetail?>(null) }
    // Holds the latest load or claim failure.
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the amount from a successful claim, so it shows and the open button hides at once,
    // before the reload returns.
    var claimedNow by remember { mutableStateOf<Int?>(null) }
    // Disables the open button while a claim runs.
    var busy by remember { mutableStateOf(false) }
    // Bumping this counter refetches the detail after a claim attempt.
    val reload = remember { mutableIntStateOf(0) }
    // Runs again for a different packet id or after each claim. On success the error is cleared.
    // On failure the previous detail is kept.
    LaunchedEffect(card.redPacketId, reload.intValue) {
        // Fetches the packet detail for the card's packet id.
        when (val r = vm.redPacketDetail(card.redPacketId)) {
            is MoneyOutcome.Ok -> {
                // Storing the new detail moves the dialog from the spinner to the packet view.
                detail = r.data
                // A successful reload removes any earlier error.
                error = null
            }
            is MoneyOutcome.Fail -> error = r.message
        }
    }
    // The title uses the card's greeting, or a default wish when it is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(card.greeting.ifBlank { "恭喜发财，大吉大利" }) },
        text = {
            val d = detail
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when {
                    // Spinner only while nothing has loaded and no error is known.
                    d == null && error == null -> Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                        // The spinner fills a fixed 60dp area so the dialog height stays steady.
                        CircularProgressIndicator(Modifier.size(22.dp), color = Orange, strokeWidth = 2.dp)
                    }
                    // The load failed before any detail arrived.
                    d == null -> Text(error.orEmpty(), color = Danger, fontSize = 13.sp)
                    else -> {
                        // The packet itself sits inside the detail, next to the viewer's own claim
                        // state.
                        val rp = d.redPacket
                        // Names the sender, with a fallback when the sender name is blank.
                        Text("${rp.senderName.ifBlank { "好友" }} 的${rp.kindLabel}", color = TextSecondary, fontSize = 13.sp)
                        // The just-claimed amount wins. Otherwise the server's claimAmount is
                        // shown only when it reports this user has claimed.
                        val mine = claimedNow ?: d.claimAmount.takeIf { d.claimed }
                        // Without a claim by this user, no amount is shown.
                        if (mine != null) {
                            // The large amount line for this user's share.
                            Text("$mine 橘子币", color = Orange, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            // Confirms the claimed coins were added to the wallet.
                            Text("已存入钱包", color = TextTertiary, fontSize = 12.sp)
                        }
                        // The total is left out when the packet hides its amount.
                        val amountText = if (rp.amountHidden) "" else "，共 ${rp.amount} 橘子币"
                        Text(
                            "已领取 ${rp.count - rp.remainingCount}/${rp.count} 个$amountText" + when {
                                // Checked before the finished state.
                                rp.isExpired() -> "（已过期）"
                                // Shown only when the packet has not expired.
                                rp.isFinished() -> "（已领完）"
                                else -> ""
                            },
                            color = TextSecondary,
                            fontSize = 12.sp,
                        )
                        // The claims list is shown only when at least one claim exists.
                        if (rp.claims.isNotEmpty()) {
                            // Capped at 200dp so many claims scroll inside the dialog.
                            LazyColumn(Modifier.heightIn(max = 200.dp)) {
                                // One row per recorded claim.
                                items(rp.claims) { c ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // Each claimer's avatar is drawn next to their name.
                                        Avatar(url = c.avatar, name = c.nickname, size = 28.dp, cornerRadius = 8.dp)
                                        // A small gap between the avatar and the name.
                                        Spacer(Modifier.width(8.dp))
                                        // Falls back to the claimer's orangeId when the nickname
                                        // is blank.
                                        Text(c.nickname.ifBlank { c.orangeId }, color = TextMain, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                        // The amount this claimer received.
                                        Text("${c.amount} 橘子币", color = TextSecondary, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                        // A claim failure shows here while the loaded detail stays visible.
                        error?.let { Text(it, color = Danger, fontSize = 12.sp) }
                    }
                }
            }
        },
        confirmButton = {
            val d = detail
            val rp = d?.redPacket
            val canClaim = d != null && rp != null && !d.claimed && claimedNow == null && rp.isActive() &&
                (rp.kind != RedPacketKind.EXCLUSIVE || rp.targetUserId == meId || rp.targetUserId <= 0L)
            if (canClaim) {
                // The open button appears only when the detail has loaded, this user has not
                // claimed, the packet is active, and it is either not exclusive or aimed at this
                // user or at nobody.
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // Both success and failure bump reload, so the counts and the claim state
                        // come fresh from the server.
                        when (val r = vm.claimRedPacket(card.redPacketId)) {
                            is MoneyOutcome.Ok -> {
                                // Shows the claimed amount at once. It also hides the open button,
                                // because canClaim checks claimedNow.
                                claimedNow = r.data.amount
                                // Refetches so the counts include this claim.
                                reload.intValue++
                            }
                            is MoneyOutcome.Fail -> {
                                // Shows the server's reason for a failed claim.
                                error = r.message
                                // The detail is refetched after a failure too.
                                reload.intValue++
                            }
                        }
                        // Runs only after the when finishes. An exception from the claim call
                        // would leave the button disabled.
                        busy = false
                    }
                }) { Text("开", color = Orange, fontWeight = FontWeight.Bold) }
            } else {
                // When claiming is not possible, the confirm slot becomes a plain close button.
                TextButton(onClick = onDismiss) { Text("关闭", color = Orange) }
            }
        },
        dismissButton = if (detail != null && detail?.claimed == false && claimedNow == null) {
            { TextButton(onClick = onDismiss) { Text("关闭", color = TextSecondary) } }
        } else null,
    )
}

/** 转账详情：收款方可以收款或退还。 */
@Composable
internal fun TransferDetailDialog(card: ChatCard, vm: ChatViewModel, meId: Long, onDismiss: () -> Unit) {
    // Runs the accept and refund requests.
    val scope = rememberCoroutineScope()
    // Stays null until the detail loads. It is replaced by accept or refund results.
    var transfer by remember { mutableStateOf<Transfer?>(null) }
    // Holds a load, accept or refund failure.
    var error by remember { mutableStateOf<String?>(null) }
    // Disables both action buttons while a request runs.
    var busy by remember { mutableStateOf(false) }
    // Loaded once for each transfer id. Unlike the red packet dialog, there is no reload counter.
    LaunchedEffect(card.transferId) {
        // Fetches the transfer detail for the card's transfer id.
        when (val r = vm.transferDetail(card.transferId)) {
            is MoneyOutcome.Ok -> transfer = r.data
            is MoneyOutcome.Fail -> error = r.message
        }
    }
    // Copied to a local value so the null checks below smart-cast.
    val t = transfer
    // Only the recipient may accept or refund, and this also picks the "you" or "other party"
    // wording.
    val receiver = t != null && t.toId == meId
    // One dialog covers loading, showing the amount and status, and the recipient's two actions.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("转账") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Spinner only while nothing has loaded and no error is known.
                if (t == null && error == null) {
                    // The same fixed 60dp loading area as in the red packet dialog.
                    Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                        // A small orange spinner matching the other loaders.
                        CircularProgressIndicator(Modifier.size(22.dp), color = Orange, strokeWidth = 2.dp)
                    }
                }
                // The amount, note and status appear only once the transfer has loaded.
                if (t != null) {
                    // The amount is the main line of the dialog.
                    Text("${t.amount} 橘子币", color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // The note is shown only when it is not blank.
                    if (t.note.isNotBlank()) Text(t.note, color = TextSecondary, fontSize = 13.sp)
                    // The status text is worded from the viewer's side of the transfer.
                    Text(
                        when (t.status) {
                            // Accepted reads differently for the recipient and the sender.
                            TransferStatus.ACCEPTED -> if (receiver) "你已收款" else "对方已收款"
                            // Refunded reads the same for both sides.
                            TransferStatus.REFUNDED -> "已退还"
                            // A pending transfer is orange and tells each side who must act.
                            TransferStatus.PENDING -> if (receiver) "待你收款" else "待对方收款"
                        },
                        color = if (t.isPending) Orange else TextSecondary,
                        fontSize = 13.sp,
                    )
                }
                // Any failure is listed under the transfer details.
                error?.let { Text(it, color = Danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            if (t != null && t.isPending && receiver) {
                // Accept and refund are offered only to the recipient of a pending transfer.
                // Either result replaces the transfer, which removes both buttons.
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // If the response carries no transfer, a local copy marked ACCEPTED is
                        // shown instead.
                        when (val r = vm.acceptTransfer(t.id)) {
                            is MoneyOutcome.Ok -> transfer = r.data.transfer ?: t.copy(status = TransferStatus.ACCEPTED)
                            is MoneyOutcome.Fail -> error = r.message
                        }
                        // Runs only after the when finishes. An exception from the call would
                        // leave the buttons disabled.
                        busy = false
                    }
                }) { Text("收款", color = Orange) }
            } else {
                // In every other case the confirm slot is a close button.
                TextButton(onClick = onDismiss) { Text("关闭", color = Orange) }
            }
        },
        dismissButton = if (t != null && t.isPending && receiver) {
            {
                // The dismiss slot holds both refund and close, so the recipient sees three
                // choices.
                Row {
                    // Refund uses the same busy flag as accept, so only one request runs at a
                    // time.
                    TextButton(enabled = !busy, onClick = {
                        busy = true
                        scope.launch {
                            // Like accept, this falls back to a local copy, here marked REFUNDED,
                            // when the response has no transfer.
                            when (val r = vm.refundTransfer(t.id)) {
                                is MoneyOutcome.Ok -> transfer = r.data.transfer ?: t.copy(status = TransferStatus.REFUNDED)
                                is MoneyOutcome.Fail -> error = r.message
                            }
                            // Runs only after the when finishes.
                            busy = false
                        }
                    }) { Text("退还", color = TextSecondary) }
                    // Leaves the pending transfer as it is.
                    TextButton(onClick = onDismiss) { Text("关闭", color = TextSecondary) }
                }
            }
        } else null,
    )
}

/** 礼物卡片详情。 */
@Composable
internal fun GiftDetailDialog(card: ChatCard, onDismiss: () -> Unit) {
    // Shows only what the card already carries, with no fetch and no actions.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("礼物") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The name falls back from giftName to the card title and then to a generic word.
                Text(card.giftName.ifBlank { card.title.ifBlank { "礼物" } }, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                // The value line appears only when the card has one.
                if (card.giftValue.isNotBlank()) Text(card.giftValue, color = TextSecondary, fontSize = 13.sp)
                // Names the receiver only when the card has a receiver name.
                if (card.receiverName.isNotBlank()) Text("送给 ${card.receiverName}", color = TextSecondary, fontSize = 13.sp)
                // The note appears only when it is not blank.
                if (card.note.isNotBlank()) Text(card.note, color = TextSecondary, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了", color = Orange) } },
    )
}
