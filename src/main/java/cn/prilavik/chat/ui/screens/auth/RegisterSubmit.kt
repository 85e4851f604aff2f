/*
 * Builds the register button's click handler from every registration field, its error holder, the
 * agreement checkbox state and the invite code. Calling it hands them all by name to
 * submitRegister, together with the coroutine scope, snackbar host and app container.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Only emailEnabled and emailRegex are fixed at construction; every other input is a MutableState
 * reference, so submitRegister reads the field contents current at the click and writes results
 * into the states the screen draws. agreementError is a Boolean flag, while the other error
 * holders carry a nullable message.
 */
internal class RegisterSubmit(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
    private val agreementError: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val emailEnabled: Boolean,
    private val emailRegex: Regex,
    private val nickname: MutableState<String>,
    private val nicknameError: MutableState<String?>,
    private val password: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val confirm: MutableState<String>,
    private val confirmError: MutableState<String?>,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val emailCode: MutableState<String>,
    private val codeError: MutableState<String?>,
    private val container: AppContainer,
    private val inviteCode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        submitRegister(
            scope = scope,
            loading = loading,
            agreed = agreed,
            agreementError = agreementError,
            snack = snack,
            emailEnabled = emailEnabled,
            emailRegex = emailRegex,
            nickname = nickname,
            nicknameError = nicknameError,
            password = password,
            passwordError = passwordError,
            confirm = confirm,
            confirmError = confirmError,
            email = email,
            emailError = emailError,
            emailCode = emailCode,
            codeError = codeError,
            container = container,
            inviteCode = inviteCode
        )
    }
}
