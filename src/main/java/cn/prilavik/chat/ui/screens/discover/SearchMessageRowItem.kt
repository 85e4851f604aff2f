/*
 * Draws one message search result in a lazy list. The hit at the given index becomes a message row
 * whose click highlights the message and opens its chat, followed by an inset divider.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

class SearchMessageRowItem<T>(
    private val items: List<T>,
    private val container: AppContainer,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(
                            it: LazyItemScope,
                            index: Int,
    ) {
                            // The list must hold MessageSearchHit items, because any other type
                            // throws ClassCastException here.
                            val hit = items[index] as MessageSearchHit
                            // Remembered per container, hit and navigator, so recomposition reuses
                            // the same click action until one of them changes.
                            MessageSearchRow(hit, onClick = remember(container, hit, nav) { OpenMessageHitAction(container, hit, nav) })
                            HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = divider)
    }
}
