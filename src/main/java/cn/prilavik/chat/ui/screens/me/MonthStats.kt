package cn.prilavik.chat.ui.screens.me

/**
 * MonthStats 本月统计（收入/支出）。
 */
internal data class MonthStats(val income: Int, val expense: Int)
