/*
 * Picks the paging footer from two shared flags, which are read during composition, so a change to
 * either recomposes it.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.ui.components.ListFooter

internal class LoadMoreFooter(
  private val loadingMore: MutableState<Boolean>,
  private val hasMore: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // Loading takes priority over hasMore; when both are false the list is exhausted and
    // ListFooter(false) is shown.
    when {
      loadingMore.value -> ListFooter(true)
      // More pages remain but none is loading: show no footer.
      hasMore.value -> Unit
      else -> ListFooter(false)
    }
  }
}
