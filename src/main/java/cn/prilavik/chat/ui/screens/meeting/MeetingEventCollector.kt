/*
 * Collects app events and acts only on meeting mute and kick events for this group, updating
 * shared Compose state, and ignores every other event. A mute event adds or removes one user id in
 * the muted set, and a kick event adds the id, as a string, to the kicked set. When the kicked
 * user is the current user, it sets kicked-out once, clears the pending action and kick-confirm
 * targets, shows a toast and a snackbar, and exits to the group chat.
 */
package cn.prilavik.chat.ui.screens.meeting

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.live.MeetingParticipant
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.launch

/**
 * 监听本群会议的主持人事件：更新禁言与移出名单；自己被移出时提示并退回群聊页。
 */
internal class MeetingEventCollector(val groupId: Long, val meId: Long, val shortLabel: String, val scope: kotlinx.coroutines.CoroutineScope, val mutedIdsState: MutableState<Set<Long>>, val kickedIdsState: MutableState<Set<String>>, val kickedOutState: MutableState<Boolean>, val actionTargetState: MutableState<MeetingParticipant?>, val confirmKickTargetState: MutableState<MeetingParticipant?>, val context: Context, val snackbarState: SnackbarHostState, val container: AppContainer, val navigator: Navigator) : kotlinx.coroutines.flow.FlowCollector<AppEvent> {

    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.GroupMeetingMuted -> {
                // An event groupId of 0 is accepted like a match, so such events apply to this
                // group too.
                if (value.groupId == 0L || value.groupId == groupId) {
                    // Example: muted set {5} with muted=false and userId 5 gives {}, and a
                    // repeated mute of 5 leaves {5} unchanged.
                    setMutedIds(mutedIdsState, if (value.muted) mutedIds(mutedIdsState) + value.userId else mutedIds(mutedIdsState) - value.userId)
                }
            }
            is AppEvent.GroupMeetingKicked -> {
                if (value.groupId == 0L || value.groupId == groupId) {
                    // Kicked ids are kept as strings, so userId is converted first, and a repeated
                    // kick leaves the set unchanged.
                    setKickedIds(kickedIdsState, kickedIds(kickedIdsState) + value.userId.toString())
                    // The kickedOut check makes the self-removal steps run only once, even if the
                    // kick event arrives again.
                    if (value.userId == meId && !kickedOut(kickedOutState)) {
                        setKickedOut(kickedOutState, true)
                        setActionTarget(actionTargetState, null)
                        setConfirmKickTarget(confirmKickTargetState, null)
                        toast(context, "你已被主持人移出" + shortLabel)
                        // showSnackbar suspends until the snackbar is dismissed, so it is launched
                        // in scope instead, which lets exitToChat run right away.
                        scope.launch { snackbarState.showSnackbar("你已被主持人移出" + shortLabel) }
                        exitToChat(container, navigator, groupId)
                    }
                }
            }
            else -> Unit
        }
    }
}
