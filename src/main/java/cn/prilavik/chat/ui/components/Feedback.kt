/*
 * Shows short messages as cream-colored cards, either as Compose snackbars through a host or as
 * Android toasts with a custom view. The snackbar path reads its colors from LocalAppPalette
 * during composition. The toast path runs outside composition, so it picks colors from the system
 * night-mode flag. In light mode both paths use the same background and border colors.
 */
package cn.prilavik.chat.ui.components

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.prilavik.chat.ui.theme.LocalAppPalette

@Composable
fun JuziSnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // Every snackbar the host shows is drawn through this lambda, so each one gets the cream
    // colors.
    SnackbarHost(hostState = hostState, modifier = modifier) { data ->
        Snackbar(
            snackbarData = data,
            containerColor = CreamToastBg,
            contentColor = CreamToastText,
            actionColor = CreamToastAccent,
            dismissActionContentColor = CreamToastText.copy(alpha = .72f),
        )
    }
}

/** 统一吐司：使用和底部提示一致的奶油色卡片样式。 */
fun showCreamToast(context: Context, text: String) {
    // Masking uiMode keeps only the night bits, so the toast follows the system dark setting
    // rather than the in-app palette.
    val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val toastText = if (dark) 0xFFF2DFC6.toInt() else 0xFF5A3C1F.toInt()
    val toastBackground = if (dark) 0xFF221A12.toInt() else 0xFFFFF7EA.toInt()
    val toastBorder = if (dark) 0xFF3A3026.toInt() else 0xFFFFE1BE.toInt()
    // Sizes are written in dp and scaled to pixels; at density 2.0 this gives 32 px horizontal and
    // 20 px vertical padding.
    val density = context.resources.displayMetrics.density
    val paddingH = (16 * density).toInt()
    val paddingV = (10 * density).toInt()
    val view = TextView(context).apply {
        this.text = text
        setTextColor(toastText)
        textSize = 13f
        setPadding(paddingH, paddingV, paddingH, paddingV)
        background = GradientDrawable().apply {
            setColor(toastBackground)
            cornerRadius = 18 * density
            setStroke((1 * density).toInt(), toastBorder)
        }
    }
    Toast(context.applicationContext).apply {
        duration = Toast.LENGTH_SHORT
        this.view = view
        // The toast sits 96 dp above the bottom edge, which is 288 px at density 3.0.
        setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, (96 * density).toInt())
        show()
    }
}

private val CreamToastAccent = Color(0xFFFF8A1E)
/**
 * These getters are composable, so each read uses the palette of the current composition.
 */
private val CreamToastBg: Color @Composable get() = if (LocalAppPalette.current.isDark) LocalAppPalette.current.creamBg else Color(0xFFFFF7EA)
private val CreamToastBorder: Color @Composable get() = if (LocalAppPalette.current.isDark) LocalAppPalette.current.creamBorder else Color(0xFFFFE1BE)
private val CreamToastText: Color @Composable get() = LocalAppPalette.current.creamInk
