package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 流水条目的图标与着色。 */
internal data class TxVisual(val icon: ImageVector, val tint: Color)
