/*
 * Adapts InviteRewardCard into a lazy list item. The item scope is unused, and the card gets only
 * the invite summary.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.data.model.InviteSummary

// 奖励说明卡。
class InviteRewardCardItem(
    private val data: InviteSummary,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InviteRewardCard(data)
    }
}
