package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * This class is private, so it is visible only within this file. Its key field is the option's
 * identifier.
 */
private data class ChannelOption(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val subtitle: String
)
