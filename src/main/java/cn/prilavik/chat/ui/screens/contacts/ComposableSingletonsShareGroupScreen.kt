/*
 * Holds one shared list-item lambda that renders a ShareSectionHeader with two fixed labels. It is
 * created once and reused.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ShareGroupScreenKt` {
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        ShareSectionHeader("最近聊天", "置顶优先")
    }
}
