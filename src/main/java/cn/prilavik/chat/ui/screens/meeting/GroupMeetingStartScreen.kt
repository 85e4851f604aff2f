/*
 * Shows a confirmation page for starting a group meeting. It loads the group by id and shows its
 * avatar and name. The user can edit the meeting title, and the button asks the chat service to
 * start the meeting. On success the page replaces itself with the meeting route. `load` reports
 * results through callbacks that write this screen's Compose state. `startMeeting` reads and
 * writes the `isStarting` flag through lambdas, so the click handler sees current values. A load
 * failure shows a retry view, and a start failure shows a snackbar with text from
 * `meetingErrorText`.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.brandGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.groupPrettyPurple
import cn.prilavik.chat.ui.theme.textMain

import kotlinx.coroutines.launch

/**
 * 发起群会议的确认页：展示群头像与群名、可改会议主题，再点「开始会议」。
 */
private const val DEFAULT_MEETING_TITLE = "群会议"

@androidx.compose.runtime.Composable
fun GroupMeetingStartScreen(
  container: AppContainer,
  nav: Navigator,
  groupId: Long,
) {
  val snackbarHostState = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()
  var group by remember { mutableStateOf<Group?>(null) }
  var isLoading by remember { mutableStateOf(true) }
  var errorMessage by remember { mutableStateOf<String?>(null) }
  // The field starts with the default title; an emptied field is replaced by the default again
  // only when the request is sent.
  var title by remember { mutableStateOf(DEFAULT_MEETING_TITLE) }
  var isStarting by remember { mutableStateOf(false) }

  // Keyed on `groupId`, so the load reruns if the id changes. `isLoading` is cleared after both
  // success and failure, because `load` catches every non-cancellation exception itself.
  androidx.compose.runtime.LaunchedEffect(groupId) {
    load(container, groupId, onResult = { group = it }, onError = { errorMessage = it })
    isLoading = false
  }

  PageScaffold(
    title = "发起群会议",
    onBack = { nav.pop() },
    snackbarHostState = snackbarHostState,
  ) { padding ->
    Box(
      Modifier
        .fillMaxSize()
        .padding(padding)
        .background(bg),
      contentAlignment = Alignment.TopStart,
    ) {
      // Loading is checked first. The error view appears only while no group has been loaded, so a
      // failed retry after an earlier success keeps showing the old content.
      when {
        isLoading -> LoadingState()
        errorMessage != null && group == null -> ErrorState(text = errorMessage ?: "加载失败", onRetry = {
          scope.launch {
            // Setting `isLoading` swaps the error view for the loading view while the retry
            // request runs.
            isLoading = true
            load(container, groupId, onResult = { group = it }, onError = { errorMessage = it })
            isLoading = false
          }
        })
        else -> {
          // `g` can still be null here if the request succeeded but returned no group. The fields
          // below then fall back to an empty URL and name, VIP level 0, no pretty access and the
          // label "群聊".
          val g = group
          Column(
            Modifier
              .fillMaxSize()
              .verticalScroll(rememberScrollState())
              .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Spacer(Modifier.height(28.dp))

            // 群头像
            PremiumAvatar(
              imageUrl = g?.avatar.orEmpty(),
              name = g?.name.orEmpty(),
              size = 82.dp,
              vipLevel = g?.groupActiveVipLevel ?: 0,
              hasPrettyAccess = g?.groupHasPretty == true,
              squircle = true,
              shape = RoundedCornerShape(22.dp),
            )
            Spacer(Modifier.height(12.dp))
            // Blank names also fall back, so a name of "  " shows "群聊".
            Text(
              text = g?.name?.takeIf { it.isNotBlank() } ?: "群聊",
              color = if (g?.groupHasPretty == true) groupPrettyPurple else textMain,
              fontSize = 17.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )

            Spacer(Modifier.height(26.dp))

            Surface(
              modifier = Modifier.fillMaxWidth(),
              shape = RoundedCornerShape(18.dp),
              color = cardWhite,
            ) {
              // Edits only update state; trimming and the blank fallback happen inside
              // `startMeeting`.
              OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
              )
            }

            Spacer(Modifier.height(28.dp))

            Row(
              modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(brandGradient)
                .clickable(enabled = !isStarting) {
                  // State is passed as lambdas so `startMeeting` reads `isStarting` and `title` at
                  // call time rather than copying them at composition. The click is also disabled
                  // while starting, which is a second guard against double taps.
                  startMeeting(scope, { isStarting = it }, { isStarting }, container, groupId, nav, snackbarHostState, { title })
                },
              horizontalArrangement = Arrangement.Center,
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // While the request runs, the spinner replaces the icon and label.
              if (isStarting) {
                CircularProgressIndicator(
                  modifier = Modifier.size(20.dp),
                  color = androidx.compose.ui.graphics.Color.White,
                  strokeWidth = 2.dp,
                )
              } else {
                Icon(
                  imageVector = Icons.Filled.Videocam,
                  contentDescription = null,
                  modifier = Modifier.size(19.dp),
                  tint = androidx.compose.ui.graphics.Color.White,
                )
                Spacer(Modifier.width(7.dp))
                Text(
                  text = "开始会议",
                  color = androidx.compose.ui.graphics.Color.White,
                  fontSize = 15.5.sp,
                  fontWeight = FontWeight.SemiBold,
                )
              }
            }

            Spacer(Modifier.height(28.dp))

          }
        }
      }
    }
  }
}

/**
 * On success this passes the group (possibly null) and then clears the error. On failure it leaves
 * the previous group untouched and sets only the message.
 */
private suspend fun load(
  container: AppContainer,
  groupId: Long,
  onResult: (Group?) -> Unit,
  onError: (String?) -> Unit,
) {
  try {
    onResult(container.social.groupDetail(groupId).group)
    onError(null)
  } catch (c: kotlinx.coroutines.CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine is not shown as a load error.
    throw c
  } catch (e: Exception) {
    // An exception with a null message yields "加载失败，请稍后重试".
    onError(e.message ?: "加载失败，请稍后重试")
  }
}

private fun startMeeting(
  scope: kotlinx.coroutines.CoroutineScope,
  setStarting: (Boolean) -> Unit,
  starting: () -> Boolean,
  container: AppContainer,
  groupId: Long,
  navigator: Navigator,
  snackbarHostState: SnackbarHostState,
  currentTitle: () -> String,
) {
  // This returns early if a start is already in flight, so only one request runs at a time.
  if (starting()) return
  setStarting(true)
  scope.launch {
    try {
      // The title is trimmed and blank input falls back to the default. For example, "  " sends
      // "群会议", and " Weekly " sends "Weekly".
      container.chat.startGroupMeeting(
        groupId,
        currentTitle().trim().ifBlank { DEFAULT_MEETING_TITLE },
      )
      // Popping before pushing replaces this page with the meeting page, so back does not return
      // here.
      navigator.pop()
      navigator.push(Route.GroupMeeting(groupId))
    } catch (c: kotlinx.coroutines.CancellationException) {
      throw c
    } catch (e: Exception) {
      snackbarHostState.showSnackbar(meetingErrorText(e))
    } finally {
      // The flag is reset on success, failure and cancellation alike, which re-enables the button.
      setStarting(false)
    }
  }
}

private fun meetingErrorText(e: Exception): String {
  // A non-API exception or a null code becomes "". That matches none of the known codes and falls
  // to the else branch, which shows the exception message. For example, an `ApiException` with
  // code "MUTED" shows "你已被禁言". A plain exception with a blank message shows the generic failure
  // text.
  val code = (e as? ApiException)?.code.orEmpty()
  return when (code) {
    "GROUP_MEETING_FORBIDDEN" -> "仅群主或管理员可发起群会议"
    "MUTED" -> "你已被禁言"
    "GROUP_MEETING_REQUIRES_PRETTY" -> "开通群靓号后才能发起群会议"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "发起群会议失败，请稍后重试"
  }
}
