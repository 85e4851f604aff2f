/*
 * Draws an auto-mirrored back arrow in the main text colour; it flips in right-to-left layouts and
 * is labelled "返回" for screen readers.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.prilavik.chat.ui.theme.textMain

@Composable
internal fun UserMomentsScreenLambda1() {
    // No size modifier is set, so the icon keeps its default size, unlike the fixed-size profile
    // icons.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = textMain
    )
}
