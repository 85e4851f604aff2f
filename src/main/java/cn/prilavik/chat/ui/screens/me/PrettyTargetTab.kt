package cn.prilavik.chat.ui.screens.me

/** PrettyTargetTab 靓号目标 Tab（类型 + 标签）。 */
internal data class PrettyTargetTab(val type: String, val label: String)
