/*
 * Animates the pager one page forward; on the last page (page 4 of 5) the target stays 4.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(
    pagerState: PagerState,
    pageCount: Int
) {
    pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(pageCount - 1))
}
