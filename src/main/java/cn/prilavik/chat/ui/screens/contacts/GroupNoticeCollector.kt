/*
 * Reloads the group notice in response to app events when a group change concerns this group. It
 * ignores any event that is not GroupChanged, and it treats a groupId of 0L as applying to every
 * group.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 [AppEvent.GroupChanged]：groupId 匹配或为 0L 时重新加载群公告。
 */
internal class GroupNoticeCollector(
    private val groupId: Long,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        val ev = value as? AppEvent.GroupChanged ?: return
        if (ev.groupId == groupId || ev.groupId == 0L) {
            // This reload passes forceActive = false, unlike the explicit load in GroupNoticeLoad,
            // and it touches no loading flag.
            loadGroupNotice(container, groupId, snack, detail, error, forceActive = false)
        }
    }
}
