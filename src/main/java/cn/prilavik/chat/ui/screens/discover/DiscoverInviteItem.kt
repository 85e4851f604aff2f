/*
 * Wraps the invite row in a full-width white surface with top padding. The LazyItemScope receiver
 * means it can only be called inside a lazy list item block.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CardWhite

@Composable
fun LazyItemScope.DiscoverInviteItem(
    nav: Navigator,
) {
    Surface(
        color = CardWhite,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        DiscoverInviteContent(nav)
    }
}
