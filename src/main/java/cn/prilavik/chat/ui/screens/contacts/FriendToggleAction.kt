/*
 * Click handler that toggles one friend in the share selection by passing the shared selection and
 * maxCount state to toggleShareSelection.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Friend

internal class FriendToggleAction(
    private val friend: Friend,
    private val context: Context,
    private val selected: MutableState<Set<Long>>,
    private val maxCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        toggleShareSelection(context, selected, maxCount, friend)
    }
}
