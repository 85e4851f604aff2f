package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator

// List item for a group notice, titled with the matching group conversation if one exists.
internal fun groupNoticeRowItem(
    notice: Notice,
    appState: AppState,
    conversations: State<List<Conversation>>,
    nav: Navigator,
    notices: MutableState<List<Notice>>,
    serverNotices: MutableState<List<Notice>>,
): @Composable LazyItemScope.() -> Unit = {
    val conv = conversations.value.firstOrNull { it.isGroup && it.groupId == notice.refId }
    val title = conv?.title.orEmpty()
    val avatar = conv?.avatar.orEmpty()
    GroupNoticeRow(notice, title, avatar, { openNotice(appState, nav, notices, serverNotices, conversations, notice) })
}
