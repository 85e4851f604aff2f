/*
 * Immutable data for one menu entry: icon, title, subtitle, danger flag and click callback.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

data class MeMenuItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String = "",
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
