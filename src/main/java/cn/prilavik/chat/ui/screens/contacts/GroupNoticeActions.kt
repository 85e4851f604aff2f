/*
 * Renders the top-bar action for the group notice screen from state captured at construction.
 * While editing, it shows a save button wired to saveGroupNotice. Otherwise, a manager who is not
 * banned and has group detail gets an edit button wired to startEdit. Editing, saving, uploading
 * and the draft values are shared MutableState objects, so reading their values here makes the row
 * recompose when they change.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.theme.orange
import kotlinx.coroutines.CoroutineScope

/**
 * 群公告页顶栏操作：编辑中显示保存按钮；管理员、未 banned 且已有群详情时显示编辑按钮。
 */
internal class GroupNoticeActions(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val isManager: Boolean,
    private val banned: Boolean,
    private val groupDetail: GroupDetail?,
    private val editing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val draftText: MutableState<String>,
    private val draftImages: MutableState<List<String>>,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // The when takes the first matching branch, so editing wins over the manager check: a
        // manager who is mid-edit sees only the save button, and everyone else sees nothing.
        when {
            editing.value -> {
                // Save is disabled while a save or an image upload is in progress, so a repeated
                // tap cannot start a second save while one is still running.
                TextButton(
                    onClick = {
                        saveGroupNotice(
                            scope,
                            saving,
                            uploading,
                            container,
                            groupId,
                            snack,
                            draftText,
                            draftImages,
                            appState,
                            detail,
                            error,
                            editing,
                        )
                    },
                    enabled = !saving.value && !uploading.value,
                ) {
                    Text(
                        if (saving.value) "保存中…" else "保存",
                        color = orange
                    )
                }
            }

            // This checks the groupDetail captured at construction, not the live detail state. The
            // null check also lets Kotlin smart-cast it to non-null for startEdit.
            isManager && !banned && groupDetail != null -> {
                IconButton(onClick = {
                    startEdit(draftText, draftImages, editing, groupDetail)
                }) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            }

            else -> {
            }
        }
    }
}
