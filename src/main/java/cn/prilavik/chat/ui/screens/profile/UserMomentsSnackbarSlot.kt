/*
 * Holds a snackbar state so the snackbar host can be placed as a composable slot by calling this
 * object.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

import cn.prilavik.chat.ui.components.JuziSnackbarHost

internal class UserMomentsSnackbarSlot(private val snack: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        JuziSnackbarHost(hostState = snack)
    }
}
