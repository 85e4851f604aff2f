/*
 * Wraps one notice, plus the screen's shared lists and dialog state, as a no-argument function. A
 * click handler can then call openNotice for that notice without building its own lambda.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import kotlin.Pair

internal class OpenNoticeAction(
    private val notice: Notice,
    private val appState: AppState,
    private val notices: MutableState<List<Notice>>,
    private val serverNotices: MutableState<List<Notice>>,
    private val dialog: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        openNotice(appState, notices, serverNotices, dialog, notice)
    }
}
