package cn.prilavik.chat.ui.screens.discover

import android.os.Handler
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** 销毁时解绑相机，忽略任何失败。 */
internal class CameraUnbindDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Unbinds on the main thread once the provider is ready, without blocking. Any failure, including a failed future
        // or a bad cast, is swallowed, so dispose never throws.
        val unbind = Runnable {
            runCatching {
                (future.get() as ProcessCameraProvider).unbindAll()
            }
        }
        if (future.isDone) {
            unbind.run()
        } else {
            future.addListener(unbind, Executor { Handler(Looper.getMainLooper()).post(it) })
        }
    }
}
