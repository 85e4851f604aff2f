/*
 * Renders one lazy-list row per friend index, checked when the friend's user id is in the shared
 * selection, with a toggle that edits that same selection.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Friend

internal class FriendItemContent(
    private val items: List<Friend>,
    private val context: Context,
    private val selected: MutableState<Set<Long>>,
    private val maxCount: MutableState<Int>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, i1: Int) {
        val friend = items[i]
        // Passes null for the preview text, unlike the conversation-paired rows.
        FriendShareRow(friend, friend.user.id in selected.value, null, FriendToggleAction(items[i], context, selected, maxCount), composer, 0, 4)
    }
}
