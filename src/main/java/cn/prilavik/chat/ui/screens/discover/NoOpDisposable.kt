package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.DisposableEffectResult

/** 无资源可释放时的 dispose。 */
internal class NoOpDisposable : DisposableEffectResult {
    /**
     * Used where the effect bound nothing, so there is nothing to release.
     */
    override fun dispose() { /* nothing to unbind */ }
}
