package cn.prilavik.chat.ui.screens.me

/**
 * MomentVisibilityOption 单个可见范围选项（由 [value] 区分）。
 */
internal data class MomentVisibilityOption(val value: String, val title: String, val subtitle: String)
