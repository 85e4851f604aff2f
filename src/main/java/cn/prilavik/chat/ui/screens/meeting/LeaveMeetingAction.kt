package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingRoom
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * Here scope comes after kickedIdsState and before kickedOutState, and no actionTargetState is
 * captured.
 */
internal class LeaveMeetingAction(private val enabled: Boolean, private val mutedIdsState: MutableState<Set<Long>>, private val kickedIdsState: MutableState<Set<String>>, private val scope: CoroutineScope, private val kickedOutState: MutableState<Boolean>, private val checked: Boolean, private val container: AppContainer, private val groupId: Long, private val snack: SnackbarHostState, private val shortLabel: String, private val room: MeetingRoom?, private val nav: Navigator) : () -> Unit {

    override fun invoke() {
        // This is positional and mirrors leaveMeeting. The order is easy to break because
        // enabled and checked are both Boolean.
        leaveMeeting(enabled, mutedIdsState, kickedIdsState, scope, kickedOutState, checked, container, groupId, snack, shortLabel, room, nav)
    }
}
