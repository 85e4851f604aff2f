/*
 * Keeps one shared composable lambda in a singleton object, so all callers reuse a single
 * instance.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$InviteMembersScreenKt` {
    /**
     * The LazyItemScope receiver lets it run only as lazy-list item content, where it adds a blank
     * 12 dp gap.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
