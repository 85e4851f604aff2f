package cn.prilavik.chat.ui.theme

import androidx.compose.material3.Typography

/** 全站字体：沿用 Material3 默认字号层级，颜色由色板提供。 */
val appTypography = Typography()
