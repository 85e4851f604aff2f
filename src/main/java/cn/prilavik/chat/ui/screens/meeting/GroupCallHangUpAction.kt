/*
 * Packages hang-up handling as a () -> Unit callback. Each invocation passes the captured scope,
 * UI state, container, group id, navigator, context and room to hangUpGroupCall.
 */
package cn.prilavik.chat.ui.screens.meeting

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.live.MeetingRoom
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class GroupCallHangUpAction(
    private val scope: CoroutineScope,
    private val state: MutableState<GroupCallUiState>,
    private val container: AppContainer,
    private val groupId: Long,
    private val navigator: Navigator,
    private val context: Context,
    private val room: MeetingRoom
) : () -> Unit {
    override fun invoke() = hangUpGroupCall(scope, state, container, groupId, navigator, context, room)
}
