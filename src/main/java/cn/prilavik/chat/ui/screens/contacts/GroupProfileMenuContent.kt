/*
 * Fills the profile overflow menu with a share item and a report item. Each click first closes the
 * menu and then opens its target by setting a state flag held by the caller.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GroupProfileMenuContent(
    private val menuOpen: MutableState<Boolean>,
    private val shareOpen: MutableState<Boolean>,
    private val reportError: MutableState<String?>,
    private val reportOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        DropdownMenuItem(
            text = ComposableSingletonsGroupProfileScreenKt.shareText,
            onClick =
                remember {
                    {
                        menuOpen.value = false
                        shareOpen.value = true
                    }
                },
            leadingIcon = ComposableSingletonsGroupProfileScreenKt.shareIcon,
        )
        DropdownMenuItem(
            text = ComposableSingletonsGroupProfileScreenKt.reportText,
            onClick =
                remember {
                    {
                        menuOpen.value = false
                        // The old error is cleared before the dialog opens, so the report dialog
                        // never starts with the message from an earlier failed attempt.
                        reportError.value = null
                        reportOpen.value = true
                    }
                },
            leadingIcon = ComposableSingletonsGroupProfileScreenKt.reportIcon,
        )
    }
}
