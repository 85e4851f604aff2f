/*
 * Wraps copyGroupNo in a function object of type () -> Unit, so it can be passed wherever a plain
 * click callback is expected, carrying the context, scope, detail state and snackbar host it
 * forwards.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.GroupDetail
import kotlinx.coroutines.CoroutineScope

/** invokes copyGroupNo on the detail */
internal class CopyGroupNoAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val detail: MutableState<GroupDetail?>,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override fun invoke() =
        copyGroupNo(context, scope, detail, snack)
}
