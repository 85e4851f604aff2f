/*
 * Checkbox callback that toggles one friend's selection through toggleFriendSelection, handing
 * over the selection and maximum-count states.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Friend

internal class ShareFriendToggleOnCheckedChange(
    private val friend: Friend,
    private val context: Context,
    private val selectedState: MutableState<Set<Long>>,
    private val maxCountState: MutableState<Int>,
) : Function1<Boolean, Unit> {
    /**
     * The checked value is not used; selection changes only through toggleFriendSelection.
     */
    override fun invoke(checked: Boolean) {
        toggleFriendSelection(
            context = context,
            selected = selectedState,
            maxSelection = maxCountState,
            friend = friend,
        )
    }

}
