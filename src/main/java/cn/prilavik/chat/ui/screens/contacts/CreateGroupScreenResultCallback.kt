/*
 * Adapts a Boolean activity-result callback to handleResult. It forwards the scope, context,
 * launcher, state and snackbar captured at construction.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateGroupScreenResultCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state: MutableState<*>,
    private val snack: SnackbarHostState,
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // The result is passed through unchanged, and all handling happens inside handleResult.
        handleResult(scope, context, launcher, state, snack, result)
    }
}
