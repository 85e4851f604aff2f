/*
 * Orders local accounts by updatedAt descending, so updatedAt 5 sorts before 3.
 */
package cn.prilavik.chat.data.prefs

import cn.prilavik.chat.data.model.LocalAccount

internal class ApplyAccountProfileUpdatedAtDescending : Comparator<LocalAccount> {
    override fun compare(o1: LocalAccount, o2: LocalAccount): Int = compareValues(o2.updatedAt, o1.updatedAt)
}
