/*
 * Renders the eye icon for the login password field from the shared passwordVisible flag, tinted
 * with the theme's TextSecondary colour.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.theme.TextSecondary

internal class LoginPasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The crossed-out eye shows while the password is visible and the open eye while it is
        // hidden, with matching hide and show labels for screen readers.
        Icon(
            imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码",
            tint = TextSecondary
        )
    }
}
