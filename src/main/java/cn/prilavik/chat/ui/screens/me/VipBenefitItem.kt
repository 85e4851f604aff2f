package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality compares both icon and label.
 */
private data class VipBenefitItem(
    val icon: ImageVector,
    val label: String,
)
