/*
 * Scrolls the list to index with animation, suspending until finished.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
