/*
 * Composable footer row for a lazy list that shows ListFooter with the current value of
 * loadingMoreState, recomposing when that value changes.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.ui.components.ListFooter

internal class ListFooterItem(
    private val loadingMoreState: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ListFooter(loadingMoreState.value)
    }
}
