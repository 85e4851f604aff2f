/*
 * Bundles the registration screen's email text, email and code error holders, sending flag,
 * counting int state and app container into a no-argument click handler. Each call forwards
 * everything by name to sendRegisterEmailCode.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * canSendCode is a plain Boolean fixed when this object is built, unlike the MutableState fields,
 * so the call passes the value from construction time rather than a live one.
 */
internal class RegisterSendEmailCode(
    private val canSendCode: Boolean,
    private val emailRegex: Regex,
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val codeError: MutableState<String?>,
    private val sendingCode: MutableState<Boolean>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val counting: MutableIntState
) : () -> Unit {
    override fun invoke() {
        sendRegisterEmailCode(
            canSendCode = canSendCode,
            emailRegex = emailRegex,
            scope = scope,
            email = email,
            emailError = emailError,
            codeError = codeError,
            sendingCode = sendingCode,
            container = container,
            snack = snack,
            counting = counting
        )
    }
}
