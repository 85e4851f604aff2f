/*
 * Suspends until the notice is dismissed or times out, so callers launch it inside a coroutine.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

/** "被隐藏的成员"的小提示 */
internal suspend fun showHiddenMembersSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("群成员信息已隐藏")
}
