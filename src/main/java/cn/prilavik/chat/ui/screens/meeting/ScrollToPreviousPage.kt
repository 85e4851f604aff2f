/*
 * Animates the pager one page back, staying on page 0 when already first.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(
    pagerState: PagerState
) {
    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
}
