/*
 * Reads a QR payload from a chosen image on the IO dispatcher, parses it with QrUtil, and passes a
 * valid target to resolveScan. On failure it resets both resolving flags itself and shows an error
 * snackbar.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.util.QrUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从相册图片解析二维码。
 */
internal class AlbumPickerScan(
    private val resolving: AtomicBoolean,
    private val snack: SnackbarHostState,
    private val resolvingUi: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val scanned: AtomicBoolean,
    private val nav: Navigator,
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        resolvingUi.value = true
        // Decoding runs on IO so reading the image stays off the caller's dispatcher.
        val raw = withContext(Dispatchers.IO) { rawQr(context, uri) }
        // Null or blank raw text skips parsing and counts as invalid.
        val target = if (!raw.isNullOrBlank()) QrUtil.parse(raw) else null
        if (target == null) {
            resolving.set(false)
            resolvingUi.value = false
            snack.showSnackbar("不是有效的橘子聊二维码")
            return
        }
        resolveScan(scanned, nav, snack, container, resolving, resolvingUi, target)
    }
}
