/*
 * Cleanup for a Compose DisposableEffect that unregisters a lifecycle observer when the effect
 * leaves composition.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect onDispose 解注册生命周期观察者 */
internal class RemoveLifecycleObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Needs the same owner and observer instance that were registered, or the observer stays
        // attached.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
