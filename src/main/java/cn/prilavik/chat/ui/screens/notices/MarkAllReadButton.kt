/*
 * Shows a text button only while unreadCount is above zero; a tap launches a coroutine on the
 * given scope that marks all notices read on the server, then sets isRead on every item of both
 * notice lists and refreshes the notice badge. Any exception goes to the snackbar, with a fixed
 * message when the exception has none.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.MarkAllReadButton(
  unreadCount: Int,
  scope: CoroutineScope,
  container: AppContainer,
  appState: AppState,
  snack: SnackbarHostState,
  notices: MutableState<List<Notice>>,
  serverNotices: MutableState<List<Notice>>,
) {
  if (unreadCount > 0) {
    val onClick: () -> Unit = remember(scope, container, appState) {
      {
        scope.launch {
          try {
            container.social.markAllNoticesRead()
            // This runs only after the server call returns, so a failure leaves both lists as they
            // were.
            notices.value = notices.value.map { notice -> notice.copy(isRead = true) }
            serverNotices.value = serverNotices.value.map { notice -> notice.copy(isRead = true) }
            appState.refreshNoticeBadge()
          } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "操作失败")
          }
        }
      }
    }
    TextButton(onClick = onClick, content = { Text("全部已读") })
  }
}
