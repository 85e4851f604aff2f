/*
 * Builds the callbacks that NoticeDisplay needs for a group's notice from the injected navigation,
 * context and draft state. Editing goes to startEdit with the shared draft text, draft images and
 * editing flag. Link opens and dial requests go to openUrl and dial together with the scope and
 * snackbar.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope

internal class GroupNoticeBoxContent(
    private val data: GroupDetail,
    private val isManager: Boolean,
    private val nav: Navigator,
    private val context: Context,
    private val scope: CoroutineScope,
    private val draftText: MutableState<String>,
    private val draftImages: MutableState<List<String>>,
    private val editing: MutableState<Boolean>,
    private val snack: SnackbarHostState,
) {
    @Composable
    fun BoxScope.Content() {
        val onEdit = { startEdit(draftText, draftImages, editing, data) }
        // Image taps open the viewer at the tapped index over the full notice image list, and the
        // guard skips navigation when that list is empty.
        val onImage: (Int) -> Unit = { i ->
            if (data.group.noticeImages.isNotEmpty()) nav.push(Route.ImageViewer(data.group.noticeImages, i))
        }
        val onOpenUrl: (String) -> Unit = { url -> openUrl(context, scope, snack, url) }
        val onDial: (String) -> Unit = { number -> dial(context, scope, snack, number) }

        NoticeDisplay(data, isManager, onEdit, onImage, onOpenUrl, onDial)
    }
}
