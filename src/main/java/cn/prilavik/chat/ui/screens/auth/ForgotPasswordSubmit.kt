/*
 * Packages the forgot-password form's state holders, coroutine scope, app container, snackbar host
 * and back callback into a no-argument function object that a button can use as its click handler.
 * Each call forwards every field by name to submitForgotPassword, and the class keeps no state of
 * its own.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are MutableState references, not values, so each call sees the inputs current at click
 * time and writes errors and loading into the states the screen draws.
 */
internal class ForgotPasswordSubmit(
    private val emailRegex: Regex,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val emailError: MutableState<String?>,
    private val code: MutableState<String>,
    private val codeError: MutableState<String?>,
    private val password: MutableState<String>,
    private val passwordError: MutableState<String?>,
    private val confirm: MutableState<String>,
    private val confirmError: MutableState<String?>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        submitForgotPassword(
            emailRegex = emailRegex,
            scope = scope,
            loadingState = loading,
            emailState = email,
            emailErrorState = emailError,
            codeState = code,
            codeErrorState = codeError,
            passwordState = password,
            passwordErrorState = passwordError,
            confirmState = confirm,
            confirmErrorState = confirmError,
            container = container,
            snack = snack,
            onBack = onBack
        )
    }
}
