/*
 * Stops the analysis executor when the effect leaves composition.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** 销毁时关闭分析用的线程池。 */
internal class ExecutorShutdownDisposable(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Queued tasks still finish, but new submissions are rejected.
        executor.shutdown()
    }
}
