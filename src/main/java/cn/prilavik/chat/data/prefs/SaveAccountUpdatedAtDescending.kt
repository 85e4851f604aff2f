/*
 * Comparator placing local accounts with larger updatedAt values ahead of smaller ones.
 */
package cn.prilavik.chat.data.prefs

import cn.prilavik.chat.data.model.LocalAccount

internal class SaveAccountUpdatedAtDescending : Comparator<LocalAccount> {
    override fun compare(o1: LocalAccount, o2: LocalAccount): Int = compareValues(o2.updatedAt, o1.updatedAt)
}
