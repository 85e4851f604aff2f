/*
 * Item contents for the Search screen's lazy list. Each has a LazyItemScope receiver, so it can be
 * passed directly as an item's content. Four of them supply a fixed section label to
 * SearchSectionTitle, and one only adds vertical space.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless holder whose lambdas are each built once.
 */
object SearchScreenSlots {

    /**
     * Users section header.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("用户")
    }

    /**
     * Group chats section header.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("群聊")
    }

    /**
     * Chats section header.
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("聊天")
    }

    /**
     * Chat history section header.
     */
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("聊天记录")
    }

    /**
     * Draws nothing but a 20dp-high gap.
     */
    internal val lambda_5: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
