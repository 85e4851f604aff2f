/*
 * Renders one contact-group row in a lazy list. The item at the given index is cast to
 * ContactGroup, and its name, member count and three action callbacks are passed to
 * ContactGroupRow. A blank name falls back to a fixed placeholder label.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.ContactGroup

internal class ContactGroupsTabItemContent(
    private val items: List<Any?>,
    private val onOpenGroup: (ContactGroup) -> Unit,
    private val onRename: (ContactGroup) -> Unit,
    private val onDelete: (ContactGroup) -> Unit,
  ) {
    @Composable
    operator fun invoke(
      scope: LazyItemScope,
      index: Int,
    ) {
      // Requires an in-range index whose item is a ContactGroup, or the cast throws.
      val group = items[index] as ContactGroup
      // remember is keyed on each callback and the group, so each row lambda stays the same
      // instance until one of them changes.
      ContactGroupRow(
        title = group.name.ifBlank { "未命名分组" },
        subtitle = "${group.memberIds.size}人",
        icon = Icons.Default.Folder,
        true,
        onClick = remember(onOpenGroup, group) { { onOpenGroup(group) } },
        onRename = remember(onRename, group) { { onRename(group) } },
        onDelete = remember(onDelete, group) { { onDelete(group) } },
      )
    }
  }
