/*
 * Same pattern for the stats card: a lazy list item that passes the invite summary to
 * InviteStatsCard and ignores the scope.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.data.model.InviteSummary

// 统计卡。
class InviteStatsCardItem(
    private val data: InviteSummary,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InviteStatsCard(data)
    }
}
