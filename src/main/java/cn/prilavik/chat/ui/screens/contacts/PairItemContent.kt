/*
 * Renders one row for a friend paired with its conversation, showing the conversation's last
 * preview for myId and toggling the friend's user id in the shared selection.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend

internal class PairItemContent(
    private val items: List<Pair<Friend, Conversation>>,
    private val myId: Long,
    private val context: Context,
    private val selected: MutableState<Set<Long>>,
    private val maxCount: MutableState<Int>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, i1: Int) {
        // Only the friend drives selection; the conversation only supplies the preview text.
        val (friend, conv) = items[i]
        FriendShareRow(friend, friend.user.id in selected.value, conv.lastPreview(myId), PairToggleAction(items[i], context, selected, maxCount), composer, 0, 0)
    }
}
