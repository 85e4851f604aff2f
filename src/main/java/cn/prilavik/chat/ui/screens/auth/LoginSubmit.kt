/*
 * Wraps the login form's state, coroutine scope, app container and snackbar host into a
 * no-argument function object usable as a click handler. Each call passes them by name to
 * submitLogin. A single error state serves the whole form, and the class stores nothing beyond
 * these references.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmit(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val account: MutableState<String>,
    private val error: MutableState<String?>,
    private val password: MutableState<String>,
    private val container: AppContainer,
    private val snack: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        submitLogin(
            scope = scope,
            loading = loading,
            account = account,
            error = error,
            password = password,
            container = container,
            snack = snack
        )
    }
}
