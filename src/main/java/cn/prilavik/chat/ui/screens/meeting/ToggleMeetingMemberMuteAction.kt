package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingParticipant
import cn.prilavik.chat.live.MeetingRoom
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * This variant of the meeting actions carries muted state only, with no kicked ids or kicked-out
 * flag.
 */
internal class ToggleMeetingMemberMuteAction(private val enabled: Boolean, private val mutedIdsState: MutableState<Set<Long>>, private val scope: CoroutineScope, private val actionTargetState: MutableState<MeetingParticipant?>, private val checked: Boolean, private val container: AppContainer, private val groupId: Long, private val snack: SnackbarHostState, private val shortLabel: String, private val room: MeetingRoom?, private val nav: Navigator) : () -> Unit {

    override fun invoke() {
        // This is positional. enabled and checked are both Boolean, so the order must match
        // toggleMeetingMemberMute exactly.
        toggleMeetingMemberMute(enabled, mutedIdsState, scope, actionTargetState, checked, container, groupId, snack, shortLabel, room, nav)
    }
}
