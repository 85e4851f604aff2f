package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.graphics.vector.ImageVector

/** PermissionEntry 权限与设置列表项（图标 + 标题 + 描述）。 */
internal data class PermissionEntry(val icon: ImageVector, val title: String, val description: String)
