/*
 * Adapts the storage-permission result to a plain Boolean callback. The scope, pending index, item
 * list, snackbar host, saving flag and context are captured once at construction. Each result is
 * then passed on with them to mediaViewerPermissionResult.
 */
package cn.prilavik.chat.ui.screens.media

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * Result callback of the storage permission request.
 *
 * Signature: `invoke(allGranted: Boolean)`
 */
internal class PermissionResultHandler(
    private val scope: CoroutineScope, private val pendingIndex: MutableState<Int?>, private val items: List<MediaItem>,
    private val snackbarHostState: SnackbarHostState, private val isSaving: MutableState<Boolean>, private val context: Context
) : Function1<Boolean, Unit> {
        /**
         * Both pendingIndex and isSaving are shared MutableState holders, so any change the callee
         * makes is visible to their owner.
         */
        override fun invoke(allGranted: Boolean) = mediaViewerPermissionResult(scope, pendingIndex, items, snackbarHostState, isSaving, context, allGranted)
}
