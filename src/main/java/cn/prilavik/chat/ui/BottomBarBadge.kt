/*
 * Shows a count badge inside an animated-visibility scope, passing the count straight to
 * CountBadge.
 */
package cn.prilavik.chat.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.ui.components.CountBadge

@Composable
internal fun AnimatedVisibilityScope.BottomBarBadge(badge: Int) {
    CountBadge(badge)
}
