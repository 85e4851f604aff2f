package cn.prilavik.chat.testing

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The compose test rule runs effect coroutines on an unconfined test dispatcher, so a toast after a network
 * reply may be built on an OkHttp thread (on a device it is the main thread). A thread without a looper then
 * borrows the main one instead of failing.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
