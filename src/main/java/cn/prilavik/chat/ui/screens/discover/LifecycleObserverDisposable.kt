/*
 * Detaches a lifecycle observer from its owner when the Compose effect is disposed, so the
 * observer stops receiving events.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 销毁时从生命周期中移除观察者。 */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
