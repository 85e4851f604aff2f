/*
 * Renders a group's description as one lazy-list item, passing the held group's description to
 * GroupDescriptionCard.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.model.GroupDetail

internal class DescriptionItem(
    private val data: GroupDetail,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupDescriptionCard(data.group.description)
    }

}
