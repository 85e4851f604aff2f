/*
 * Turns the save action into a no-argument callback. Every input, including the permission
 * launcher and the shared pendingIndex and isSaving holders, is captured at construction. Each
 * invocation forwards them to mediaViewerSaveClick.
 */
package cn.prilavik.chat.ui.screens.media

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope

/** Save action for the page currently shown in [pagerState]. */
internal class SaveClickHandler(
    private val pagerState: PagerState, private val context: Context, private val launcher: ManagedActivityResultLauncher<*, *>,
    private val scope: CoroutineScope, private val pendingIndex: MutableState<Int?>,
    private val isSaving: MutableState<Boolean>, private val items: List<MediaItem>, private val snackbarHostState: SnackbarHostState
) : Function0<Unit> {
        /**
         * The PagerState object itself is kept rather than a page number, so the callee can read
         * whichever page is current at click time.
         */
        override fun invoke() = mediaViewerSaveClick(pagerState, context, launcher, scope, pendingIndex, isSaving, items, snackbarHostState)
}
