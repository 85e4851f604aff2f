/*
 * Click callback that runs the same friend-selection toggle as the checkbox callback, so a row tap
 * and a box tick share one path.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Friend

internal class ShareFriendToggleOnClick(
    private val friend: Friend,
    private val context: Context,
    private val selectedState: MutableState<Set<Long>>,
    private val maxCountState: MutableState<Int>,
) : Function0<Unit> {
    /**
     * The state objects themselves are passed, so the toggle sees their current values.
     */
    override fun invoke() {
        toggleFriendSelection(
            context = context,
            selected = selectedState,
            maxSelection = maxCountState,
            friend = friend,
        )
    }

}
