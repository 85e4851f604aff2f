/*
 * Renders a group's creation time as one lazy-list item by giving the held group's createdAt to
 * CreatedAtCard.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.model.GroupDetail

internal class CreatedAtItem(
    private val data: GroupDetail,
) {
    @Composable
    fun LazyItemScope.Content() {
        CreatedAtCard(data.group.createdAt)
    }

}
