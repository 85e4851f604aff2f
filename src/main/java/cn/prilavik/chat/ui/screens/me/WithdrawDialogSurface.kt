/*
 * Draws the withdraw dialog card: a rounded surface whose content is WithdrawDialogBody, which
 * receives every captured value unchanged. Plain fields such as coins, the error texts and
 * canSubmit are fixed per instance, so a new instance is needed for them to change. The
 * MutableState fields let the body read and write form input, the chosen QR image and the submit
 * and password flags directly.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.cardWhite

private class WithdrawDialogSurface(
    private val coins: Int,
    private val amountError: String,
    private val accountPlaceholder: String,
    private val accountNoError: String,
    private val accountNameError: String,
    private val picker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    private val missingFields: String,
    private val canSubmit: Boolean,
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val amountText: MutableState<String>,
    private val method: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val accountName: MutableState<String>,
    private val qrUri: MutableState<android.net.Uri?>,
    private val payError: MutableState<String>,
    private val askingPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // 20dp rounded corners and the cardWhite theme color set the card's shape and fill.
        Surface(shape = RoundedCornerShape(20.dp), color = cardWhite) {
            // Arguments are positional, so their order must match WithdrawDialogBody's parameters;
            // swapping same-typed ones such as accountNoError and accountNameError would still
            // compile but show the wrong text.
            WithdrawDialogBody(
                coins,
                amountError,
                accountPlaceholder,
                accountNoError,
                accountNameError,
                picker,
                missingFields,
                canSubmit,
                onDismiss,
                submitting,
                amountText,
                method,
                accountNo,
                accountName,
                qrUri,
                payError,
                askingPassword,
            )
        }
    }
}
