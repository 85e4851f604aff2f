/*
 * Wraps onCameraFutureReady as a Runnable, the form ListenableFuture.addListener accepts, so it
 * can run once the ProcessCameraProvider future completes. The constructor captures the future,
 * executor, lifecycle owner and preview view, plus scan flags, timestamps, snackbar host,
 * navigator and container, and run passes all fourteen straight through. The same kinds of flags
 * and state objects appear in ScanDisposableEffect and ScanFrameAnalyzer, so shared instances
 * carry updates between them.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class CameraFutureListener(
    private val effectScope: DisposableEffectScope,
    private val cameraFuture: ListenableFuture<ProcessCameraProvider>,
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
) : Runnable {
    override fun run() {
        // Argument order must match onCameraFutureReady's parameters exactly: scanned and
        // resolving are both AtomicBoolean and the two timestamps are both MutableLongState, so a
        // swap would still compile.
        onCameraFutureReady(
            effectScope,
            cameraFuture,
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
        )
    }
}
