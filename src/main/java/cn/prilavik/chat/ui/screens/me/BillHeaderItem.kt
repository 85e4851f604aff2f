/*
 * Renders the wallet bill section header: a receipt icon, a title and a subtitle giving the
 * transaction count and current page. It only reads the passed state holders and never writes to
 * them.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.WalletTransaction

/** 钱包页账单流水区头部 item（标题 + 笔数/页码）。 */
@Composable
internal fun LazyItemScope.BillHeaderItem(
    transactions: List<WalletTransaction>,
    pageCount: Int,
    pageTxs: MutableState<List<WalletTransaction>>,
    billTotal: MutableIntState,
    billPage: MutableIntState
) {
    // The subtitle is null only when both the current page and the transaction list are empty. A
    // positive billTotal wins over the list size: with billTotal 0, seven transactions and page 2
    // of 3, it reads "共 7 笔 · 2/3 页".
    WalletSectionTitle(
        accent = Icons.Filled.ReceiptLong,
        title = "账单流水",
        subtitle = if (pageTxs.value.isEmpty() && transactions.isEmpty()) null else "共 " + (if (billTotal.intValue > 0) billTotal.intValue else transactions.size) + " 笔 · " + billPage.intValue + "/" + pageCount + " 页"
    )
}
