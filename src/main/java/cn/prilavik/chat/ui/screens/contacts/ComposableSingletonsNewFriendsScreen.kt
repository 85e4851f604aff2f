/*
 * Keeps two reusable composables in a singleton object. One is a divider lambda with no receiver,
 * and the other is a spacer that needs a LazyItemScope receiver.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.theme.Divider

internal object `ComposableSingletons$NewFriendsScreenKt` {
    /**
     * Draws a 0.5 dp line in the theme's Divider colour.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        HorizontalDivider(thickness = 0.5.dp, color = Divider)
    }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
