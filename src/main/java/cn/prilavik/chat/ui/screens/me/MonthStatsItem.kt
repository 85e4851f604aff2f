/*
 * Lazy-list item that passes the given month stats unchanged to WalletMonthStats.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 钱包页本月收支 item。 */
@Composable
internal fun LazyItemScope.MonthStatsItem(stats: MonthStats) {
    WalletMonthStats(stats)
}
