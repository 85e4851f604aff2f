/*
 * Shows a fixed snackbar message; invoke suspends until the snackbar is dismissed or times out.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

/** hidden members notice, suspending */
internal class HiddenMembersNoticeOnClick(private val snack: SnackbarHostState) {
    suspend operator fun invoke() {
        snack.showSnackbar("群成员信息已隐藏")
    }
}
