/*
 * Adapts onAlbumPicked to the (Uri?) -> Any function type, so one object can be handed wherever a
 * callback taking a possibly null Uri is expected. Scan flags, UI state, navigation and container
 * are captured once at construction.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class AlbumPickResultHandler(
    private val scanned: AtomicBoolean,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val resolvingUi: MutableState<Boolean>,
    private val context: Context,
    private val resolving: AtomicBoolean,
    private val navigator: Navigator,
    private val container: AppContainer,
) : (Uri?) -> Any {
    /**
     * Forwards the captured values in a fixed order with the received uri last, and returns
     * whatever onAlbumPicked returns.
     */
    override fun invoke(uri: Uri?): Any =
        onAlbumPicked(
            scanned,
            coroutineScope,
            snackbarHostState,
            resolvingUi,
            context,
            resolving,
            navigator,
            container,
            uri,
        )
}
