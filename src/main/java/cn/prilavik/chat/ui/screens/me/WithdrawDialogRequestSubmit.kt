/*
 * Wraps requestSubmit as a no-argument callback, passing the canSubmit value fixed at construction
 * plus the payError and askingPassword holders.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

private class WithdrawDialogRequestSubmit(
    private val canSubmit: Boolean,
    private val payError: MutableState<String>,
    private val askingPassword: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        requestSubmit(canSubmit, payError, askingPassword)
    }
}
