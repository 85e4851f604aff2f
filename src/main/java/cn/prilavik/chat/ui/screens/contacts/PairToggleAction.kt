/*
 * Click handler for a friend-conversation pair that toggles only pair.first in the share
 * selection, so the conversation plays no part in choosing recipients.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend

internal class PairToggleAction(
    private val pair: Pair<Friend, Conversation>,
    private val context: Context,
    private val selected: MutableState<Set<Long>>,
    private val maxCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        toggleShareSelection(context, selected, maxCount, pair.first)
    }
}
