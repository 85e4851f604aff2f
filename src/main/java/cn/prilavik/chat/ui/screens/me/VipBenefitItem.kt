package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares both icon and label.
 */
internal data class VipBenefitItem(
    val icon: ImageVector,
    val label: String,
)
