package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Its key field is the option's identifier.
 */
internal data class ChannelOption(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val subtitle: String
)
