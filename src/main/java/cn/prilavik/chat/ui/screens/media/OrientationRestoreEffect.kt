/*
 * Undoes full-screen playback settings when its Compose effect is disposed: it stops keeping the
 * screen on, restores the saved orientation and shows the system bars again.
 */
package cn.prilavik.chat.ui.screens.media

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class OrientationRestoreEffect(
    private val activity: Activity?,
    private val previousOrientation: Int,
    private val insetsController: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity skips the window and orientation steps, and a null controller leaves the
        // bars unchanged.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = previousOrientation
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
    }
}
