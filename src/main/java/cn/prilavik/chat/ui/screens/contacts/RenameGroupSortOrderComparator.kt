/*
 * Sorts contact groups by ascending sortOrder using compareValues; groups with equal sortOrder
 * compare as zero.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.ContactGroup

internal class RenameGroupSortOrderComparator : Comparator<ContactGroup> {
    override fun compare(o1: ContactGroup, o2: ContactGroup): Int = compareValues(o1.sortOrder, o2.sortOrder)
}
