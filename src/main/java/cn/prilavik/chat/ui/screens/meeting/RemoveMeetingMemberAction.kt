package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingParticipant
import cn.prilavik.chat.live.MeetingRoom
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the state needed to run removeMeetingMember later. room may be null and is passed
 * through as is.
 */
internal class RemoveMeetingMemberAction(private val enabled: Boolean, private val mutedIdsState: MutableState<Set<Long>>, private val kickedIdsState: MutableState<Set<String>>, private val kickedOutState: MutableState<Boolean>, private val scope: CoroutineScope, private val actionTargetState: MutableState<MeetingParticipant?>, private val checked: Boolean, private val container: AppContainer, private val groupId: Long, private val snack: SnackbarHostState, private val shortLabel: String, private val room: MeetingRoom?, private val nav: Navigator) : () -> Unit {

    override fun invoke() {
        // Arguments are positional. enabled and checked are both Boolean, so swapping them would
        // still compile; keep removeMeetingMember's parameter order.
        removeMeetingMember(enabled, mutedIdsState, kickedIdsState, kickedOutState, scope, actionTargetState, checked, container, groupId, snack, shortLabel, room, nav)
    }
}
