/*
 * Lazy-list header showing the all-friends title and a count label built from the friends state,
 * e.g. three friends give "3 位".
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Friend

internal class ShareSectionHeaderItem(
    private val friends: MutableState<List<Friend>>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        ShareSectionHeader("全部好友", "${friends.value.size} 位", composer, 6)
    }
}
