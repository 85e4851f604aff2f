/*
 * Header row for the invite records, showing a count summed from the summary; for example, 3
 * verified and 2 pending give 5.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.data.model.InviteSummary

// 「邀请记录」标题行（带总条数）。总数 = 已成功 + 待验证。
class RecordsHeaderItem(
    private val data: InviteSummary,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val count = data.verifiedCount + data.pendingCount
        RecordsHeader(count)
    }
}
