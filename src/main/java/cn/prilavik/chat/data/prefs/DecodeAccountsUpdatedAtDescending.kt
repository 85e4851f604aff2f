/*
 * Sorts local accounts newest first by comparing o2's updatedAt against o1's.
 */
package cn.prilavik.chat.data.prefs

import cn.prilavik.chat.data.model.LocalAccount

internal class DecodeAccountsUpdatedAtDescending : Comparator<LocalAccount> {
    override fun compare(o1: LocalAccount, o2: LocalAccount): Int = compareValues(o2.updatedAt, o1.updatedAt)
}
