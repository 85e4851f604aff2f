/*
 * Renders the bill pager as a single lazy-list item. It shows the current page from
 * billPageDelegate and sends each page selection to goToPage, along with the shared cache,
 * page-transaction and loading state holders. The caller creates and owns these holders; this item
 * only reads them and passes them on.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.WalletTransaction

import kotlinx.coroutines.CoroutineScope

internal class BillPagerItem(
    private val pageCount: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val billsHeaderIndex: Int,
    private val billPageDelegate: MutableIntState,
    private val billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    private val pageTxsDelegate: MutableState<List<WalletTransaction>>,
    private val billLoadingDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading intValue during composition subscribes this item to the page number, so it
        // recomposes when that value changes.
        val page = billPageDelegate.intValue
        // The lambda is remembered against these four values only; the state holders it also
        // captures are not keys, so the ones seen first stay captured until one of the keys
        // changes.
        val onPageChange = remember(
            pageCount,
            scope,
            listState,
            billsHeaderIndex
        ) { { p: Int -> goToPage(pageCount, billCache, scope, billPageDelegate, pageTxsDelegate, billLoadingDelegate, listState, billsHeaderIndex, p) } }
        WalletBillPager(
            page = page, total = pageCount, onPage = onPageChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .padding(top = 10.dp)
        )
    }
}
