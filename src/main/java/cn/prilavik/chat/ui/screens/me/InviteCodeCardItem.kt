/*
 * Places the invite-code card in a lazy list item and wires its copy-code, copy-link and poster
 * callbacks to the given context, coroutine scope and snackbar.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.InviteSummary
import kotlinx.coroutines.CoroutineScope

// 邀请码卡片：复制邀请码 / 邀请链接。
class InviteCodeCardItem(
    private val data: InviteSummary,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val summaryDelegate: MutableState<InviteSummary?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The LazyItemScope parameter shadows the coroutine scope field, so this.scope is needed
        // to reach the CoroutineScope. The callbacks are remembered and rebuilt only when context,
        // that scope or data change. The poster callback is not keyed on data, because it gets the
        // summaryDelegate state instead.
        InviteCodeCard(
            summary = data,
            onCopyCode = remember(context, this.scope, data) {
                { copyText(context, this.scope, snack, "邀请码", data.code, "邀请码已复制") }
            },
            onCopyLink = remember(context, this.scope, data) {
                { copyText(context, this.scope, snack, "邀请链接", data.link, "邀请链接已复制") }
            },
            makePoster = remember(context, this.scope) { InviteCopyRef(summaryDelegate, context, this.scope, snack) },
        )
    }
}
