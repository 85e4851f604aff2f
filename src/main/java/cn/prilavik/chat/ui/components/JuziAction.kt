package cn.prilavik.chat.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** 统一动作项。 */
data class JuziAction(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
