/*
 * Draws the invite record at a given index of a lazy list, with a click handler that opens that
 * user's profile.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.ui.nav.Navigator

class InviteRecordItem(
    private val items: List<InviteRecord>,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val r = items[i]
        // Remembered per record and navigator, so recompositions keep the same handler.
        InviteRecordRow(r, onClick = remember(r, nav) { InviteRecordClick(r, nav) })
    }
}
