/*
 * Runs when the group call screen's effect is disposed. It records leaving the screen and turns
 * the picture-in-picture flag off. It then shuts the room down unless the call is minimized for
 * this group.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.runtime.DisposableEffectResult
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingSession

internal class GroupCallDisposeEffect(
    private val groupId: Long,
    private val container: AppContainer
) : DisposableEffectResult {
    override fun dispose() {
        MeetingSession.leaveScreen()
        MeetingSession.pipEnabled.value = false
        // Keep the room alive while the call is minimized
        if (!MeetingSession.isMinimizedFor(groupId, "call")) {
            container.meetingRoom.shutdown()
        }
    }
}
