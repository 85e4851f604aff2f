package cn.prilavik.chat.ui.screens.media

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.MediaItem

/** Saves the item at [index] once the storage permission has been granted. */
internal suspend fun saveAfterPermission(items: List<MediaItem>, snackbarHostState: SnackbarHostState, isSaving: MutableState<Boolean>, context: Context, index: Int) = saveCurrent(items, snackbarHostState, isSaving, context, index)

/** Snackbar shown when the storage permission is denied. */
internal suspend fun showSaveDeniedSnackbar(snackbarHostState: SnackbarHostState) { snackbarHostState.showSnackbar("请允许存储权限后再保存") }
