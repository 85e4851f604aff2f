/*
 * Holds the submit logic for a Compose login form: it reads account, password, loading and error
 * values from MutableState holders, validates them, then launches the login call in the given
 * scope. The loading flag guards against double submission and is cleared in finally. Credential
 * errors go to the error state, and other failures go to the snackbar.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getAccount(state: MutableState<String>): String = state.value

private fun getPassword(state: MutableState<String>): String = state.value

private fun MutableState<Boolean>.getToggle(): Boolean = value

private fun MutableState<Boolean>.setToggle(v: Boolean) { value = v }

private fun MutableState<Boolean>.getLoading(): Boolean = value

private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }

private fun MutableState<String?>.getError(): String? = value

private fun setError(state: MutableState<String?>, v: String?) { state.value = v }

/**
 * Text shown for a failed auth request: the server's (or ApiClient's) message for an API error,
 * [fallback] for anything else or a blank message.
 */
internal fun friendlyAuthError(t: Throwable, fallback: String): String =
    (t as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

// Validates the login form, then runs the login request and reports failures.
internal fun submitLogin(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    account: MutableState<String>,
    error: MutableState<String?>,
    password: MutableState<String>,
    container: AppContainer,
    snack: SnackbarHostState
) {
    // Returns while a request is in flight, so repeated taps start only one login.
    if (loading.getLoading()) return
    // Checks run in order, so when both fields are blank only the account message is shown.
    if (getAccount(account).isBlank()) { setError(error, "请输入橘子号或邮箱"); return }
    if (getPassword(password).isBlank()) { setError(error, "请输入密码"); return }
    loading.setLoading(true)
    setError(error, null)
    scope.launch {
        try {
            // Values are read again here, when the coroutine runs.
            container.auth.login(getAccount(account), getPassword(password))
        } catch (e: ApiException) {
            // Only INVALID_CREDENTIALS is shown inline, and every other code goes to the snackbar.
            when (e.code) {
                "INVALID_CREDENTIALS" -> setError(error, e.message)
                else -> snack.showSnackbar(e.message)
            }
        } catch (e: Exception) {
            snack.showSnackbar("网络异常，请稍后重试")
        } finally {
            // showSnackbar suspends until the snackbar is dismissed, so loading stays true until
            // then.
            loading.setLoading(false)
        }
    }
}
