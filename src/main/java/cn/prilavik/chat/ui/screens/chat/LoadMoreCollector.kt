/*
 * Takes list indices from a flow and asks the view model to load more when the index is near the
 * end of the rows.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.State
import cn.prilavik.chat.data.state.ChatUiState
import cn.prilavik.chat.data.state.ChatViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val rows: List<DisplayRow>,
    private val vm: ChatViewModel,
    private val ui: State<ChatUiState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Fires for the last two indices, e.g. 10 rows fire at 8 or 9. It fires only if more
        // remain and nothing is loading yet; empty rows never fire.
        if (rows.isNotEmpty() && value >= rows.size - 2 && ui.value.hasMore && !ui.value.loadingMore) vm.loadMore()
    }
}
