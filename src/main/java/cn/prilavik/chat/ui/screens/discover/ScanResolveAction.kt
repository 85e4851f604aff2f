package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.util.QrUtil

import java.util.concurrent.atomic.AtomicBoolean

internal class ScanResolveAction(
    private val target: QrUtil.Target,
    private val scanned: AtomicBoolean,
    private val navigator: Navigator,
    private val snackbarHostState: SnackbarHostState,
    private val container: AppContainer,
    private val resolving: AtomicBoolean,
    private val resolvingUi: MutableState<Boolean>,
) {
    /**
     * Calls the top-level resolveScan (the same resolution the album path uses). The target is
     * fixed at construction and passed last.
     */
    suspend fun resolve() {
        resolveScan(scanned, navigator, snackbarHostState, container, resolving, resolvingUi, target)
    }
}
