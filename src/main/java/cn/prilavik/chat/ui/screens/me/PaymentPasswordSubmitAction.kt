/*
 * Packs the payment-password submit call into a no-argument function object, so the form states,
 * scope, container and callback are captured once and used as a plain () -> Unit handler. Each
 * call passes every captured value unchanged to paymentPasswordSubmit.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are the caller's own objects, so any writes made during submission reach
 * the form holding them.
 */
class PaymentPasswordSubmitAction(
    private val hasPassword: Boolean,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val oldPassword: MutableState<String>,
    private val oldError: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val newError: MutableState<String>,
    private val confirm: MutableState<String>,
    private val confirmError: MutableState<String>,
    private val apiError: MutableState<String>,
    private val container: AppContainer,
    private val onSaved: (Boolean) -> Unit,
) : () -> Unit {
    /**
     * As an override of () -> Unit, this expression must be of type Unit.
     */
    override fun invoke() = paymentPasswordSubmit(
        hasPassword = hasPassword,
        scope = scope,
        saving = saving,
        oldPassword = oldPassword,
        oldError = oldError,
        newPassword = newPassword,
        newError = newError,
        confirm = confirm,
        confirmError = confirmError,
        apiError = apiError,
        container = container,
        onSaved = onSaved,
    )
}
