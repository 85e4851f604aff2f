/*
 * Adapts onScanEffectDispose to a function taking a DisposableEffectScope, capturing everything it
 * needs at construction. Besides the camera setup values (executor, lifecycle owner, preview
 * view), it holds the context and a nullable cameraError state, which the frame analyzer and
 * camera listener do not take. The scan flags, timestamps and resolvingUi are state objects rather
 * than plain values, so updates made through them stay visible to other holders of the same
 * instances.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.Context

import androidx.camera.view.PreviewView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class ScanDisposableEffect(
    private val context: Context,
    private val cameraError: MutableState<String?>,
    private val executor: ExecutorService,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val scanned: AtomicBoolean,
    private val resolving: AtomicBoolean,
    private val coroutineScope: CoroutineScope,
    private val lastScanMillis: MutableLongState,
    private val lastHintMillis: MutableLongState,
    private val snackbarHostState: SnackbarHostState,
    private val navigator: Navigator,
    private val container: AppContainer,
    private val resolvingUi: MutableState<Boolean>,
) : (DisposableEffectScope) -> Any? {
    /**
     * The scope arrives with each call and is passed last, after the fourteen captured values.
     */
    override fun invoke(effectScope: DisposableEffectScope): Any? =
        onScanEffectDispose(
            context,
            cameraError,
            executor,
            lifecycleOwner,
            previewView,
            scanned,
            resolving,
            coroutineScope,
            lastScanMillis,
            lastHintMillis,
            snackbarHostState,
            navigator,
            container,
            resolvingUi,
            effectScope,
        )
}
