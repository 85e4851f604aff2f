/*
 * Wraps the withdraw dialog's submit step as a one-argument function object. It holds the dialog
 * state at construction and, when called with a string, forwards everything to
 * withdrawDialogSubmit.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function1

private class WalletWithdrawDialogLambda(
    private val coins: Int?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val amountText: MutableState<String>,
    private val payError: MutableState<String>,
    private val submit: (Int, Int, String, String, String, String, String) -> Any?,
    private val amountError: String,
    private val accountError: String,
    private val askingPassword: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) : Function1<String, Any?> {
    override fun invoke(p1: String): Any? {
        // The incoming string goes last, after the captured values, and the result is returned
        // unchanged.
        return withdrawDialogSubmit(coins, scope, submitting, amountText, payError, submit, amountError, accountError, askingPassword, onDismiss, p1)
    }
}
