/*
 * Wraps SnackbarHostState.showSnackbar for a plain message; suspends until dismissed.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbar(snack: SnackbarHostState, message: String) {
    snack.showSnackbar(message)
}
