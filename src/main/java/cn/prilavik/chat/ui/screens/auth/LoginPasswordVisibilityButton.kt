/*
 * Draws an icon button that flips the shared passwordVisible flag on each click and shows
 * LoginPasswordVisibilityIcon for the flag's current value.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LoginPasswordVisibilityButton(
    private val passwordVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = remember { { passwordVisible.value = !passwordVisible.value } }) {
            LoginPasswordVisibilityIcon(passwordVisible)()
        }
    }
}
