/*
 * Draws an icon button that flips the shared visibility flag on each tap.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.screens.auth.LoginPasswordVisibilityIcon

@Composable
fun LoginPasswordVisibilityToggle(visible: MutableState<Boolean>) {
    IconButton(onClick = { visible.value = !visible.value }) {
        // The icon function returns a composable lambda, which is called at once to draw inside
        // the button.
        LoginPasswordVisibilityIcon(visible)()
    }
}
