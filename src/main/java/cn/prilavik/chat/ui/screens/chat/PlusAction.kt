/*
 * One plus-menu entry: icon, label and click callback.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PlusAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)
