/*
 * Wraps LazyListState scrolling so a position can be scrolled to with animation.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyListState

/**
 * It is a suspend function, so it must run in a coroutine, and it returns once animateScrollToItem
 * finishes.
 */
internal suspend fun scrollToPosition(
    listState: LazyListState,
    position: Int,
) = listState.animateScrollToItem(position)
