/*
 * Bundles a context, scope, group-detail state and snackbar host into a no-argument callback that
 * hands them to copyGroupNo.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.GroupDetail

import kotlinx.coroutines.CoroutineScope

private class CopyGroupNoAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val detail: MutableState<GroupDetail?>,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holder itself, so its value is not fixed when the action is built.
        copyGroupNo(context, scope, detail, snack)
    }

}
