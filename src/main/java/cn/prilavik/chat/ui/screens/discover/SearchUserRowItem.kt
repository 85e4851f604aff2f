/*
 * Draws one user search result in a lazy list. The item at the given index becomes a user row with
 * a profile click action, followed by an inset divider.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

class SearchUserRowItem<T>(
    private val items: List<T>,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(
                            it: LazyItemScope,
                            index: Int,
    ) {
                            // The list must hold User items, because any other type throws
                            // ClassCastException here.
                            val u = items[index] as User
                            // Keyed on nav and u, so the click action survives recomposition and
                            // is rebuilt only when either of them changes.
                            UserSearchRow(u, onClick = remember(nav, u) { UserProfileClick(nav, u) })
                            HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = divider)
    }
}
