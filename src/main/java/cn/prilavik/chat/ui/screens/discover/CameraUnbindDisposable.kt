package cn.prilavik.chat.ui.screens.discover

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

/** 销毁时解绑相机，忽略任何失败。 */
internal class CameraUnbindDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // future.get() blocks until the provider is ready. Any failure, including a failed future
        // or a bad cast, is swallowed, so dispose never throws.
        runCatching {
            (future.get() as ProcessCameraProvider).unbindAll()
        }
    }
}
