/*
 * Clears Coil's disk cache on the IO dispatcher, then its memory cache, then calls computeCache to
 * update cacheSize and shows a snackbar.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndNotify(
    context: Context,
    snack: SnackbarHostState,
    cacheSize: MutableLongState,
) {
    withContext(Dispatchers.IO) {
        clearDiskCache(context)
    }
    Coil.imageLoader(context).memoryCache?.clear()
    // This runs after both clears. A disk failure stays inside the ignored Result, so it still
    // runs.
    computeCache(context, cacheSize)
    snack.showSnackbar("缓存已清除")
}
