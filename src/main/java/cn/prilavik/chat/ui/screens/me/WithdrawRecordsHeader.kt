/*
 * Shows the withdrawal-records section title with a payments icon. When records exist it adds a
 * count, for example "3 笔" for three records, and passes null when the list is empty.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.WithdrawRecord

internal class WithdrawRecordsHeader(
    private val withdrawalsDelegate: MutableState<List<WithdrawRecord>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading withdrawalsDelegate.value here makes the title recompose whenever the records
        // list is replaced.
        WalletSectionTitle(
            Icons.Filled.Payments, "提现记录",
            if (withdrawalsDelegate.value.isEmpty()) null else "${withdrawalsDelegate.value.size} 笔"
        )
    }
}
