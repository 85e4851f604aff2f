/*
 * Adapts onScanFrame to CameraX's ImageAnalysis.Analyzer, so every analysed camera frame reaches
 * it along with the captured scan state. It takes the effect scope but none of the camera setup
 * values, keeping only the flags, timestamps, snackbar host, navigator and container.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class ScanFrameAnalyzer(
    private val scanned: AtomicBoolean,
    private val resolving: AtomicBoolean,
    private val effectScope: DisposableEffectScope,
    private val coroutineScope: CoroutineScope,
    private val lastScanMillis: MutableLongState,
    private val lastHintMillis: MutableLongState,
    private val snackbarHostState: SnackbarHostState,
    private val navigator: Navigator,
    private val container: AppContainer,
    private val resolvingUi: MutableState<Boolean>,
) : ImageAnalysis.Analyzer {
    /**
     * This method never closes the proxy, and CameraX needs each ImageProxy closed before it can
     * deliver later frames, so closing is left to onScanFrame, which receives the proxy last.
     */
    override fun analyze(proxy: ImageProxy) {
        onScanFrame(
            scanned,
            resolving,
            effectScope,
            coroutineScope,
            lastScanMillis,
            lastHintMillis,
            snackbarHostState,
            navigator,
            container,
            resolvingUi,
            proxy,
        )
    }
}
