package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Grid4x4
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.dividerColor
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Discover tab. It reads user, moment dot and moment unread count from the app state. Pull to
 * refresh reloads the user, unread messages and moment notifications.
 */
@Composable
fun DiscoverScreen(container: AppContainer, nav: Navigator) {
    val store = container.appState
    val userState = store.user.collectAsStateWithLifecycle()
    val momentDotState = store.momentDot.collectAsStateWithLifecycle()
    val momentUnreadState = store.momentNotificationUnread.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Set only by the pull-refresh coroutine and shown by PullRefreshBox.
    var refreshing by remember { mutableStateOf(false) }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // 进入发现页即拉取朋友圈提醒小红点
    LaunchedEffect(Unit) { store.refreshMomentNotifications() }

    PageScaffold(title = "发现", snackbarHost = snackbar) { padding ->
        PullRefreshBox(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // Each refresh runs in runCatching, so one failing call neither skips the
                    // later ones nor leaves refreshing stuck at true. The calls run in order, not
                    // in parallel.
                    refreshing = true
                    runCatching { container.auth.me() }
                    runCatching { store.refreshConversations() }
                    runCatching { store.refreshMomentNotifications() }
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            DiscoverListContent(
                listState = listState,
                appState = store,
                nav = nav,
                meDelegate = userState,
                momentUnreadDelegate = momentUnreadState,
                momentDotDelegate = momentDotState,
            )
        }
    }
}

/**
 * The "朋友圈" row of the Discover list, with the unread pill or the red dot. Tapping it clears the
 * dot and opens the moments feed.
 */
@Composable
fun DiscoverMomentsContent(
    appState: AppState,
    nav: Navigator,
    meDelegate: State<User?>,
    momentUnreadDelegate: State<Int>,
    momentDotDelegate: State<Boolean>,
) {
    val momentUnread by momentUnreadDelegate
    val momentDot by momentDotDelegate
    // 朋友圈：带提醒小红点
    Box(
        Modifier
            .fillMaxWidth()
            .clickable { appState.clearMomentDot(); nav.push(Route.Moments) }
            .padding(horizontal = 15.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFE4F3FF)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.Grid4x4, null, tint = Color(0xFF1885C7), modifier = Modifier.size(18.dp)) }
            Spacer(Modifier.width(11.dp))
            // This Box hugs the title text, so TopEnd plus the 9dp/-6dp offset places the
            // badge just past the title's upper right corner, outside the text bounds.
            Box {
                Text("朋友圈", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The numeric pill wins over the plain dot. The dot shows only when the
                // unread count is zero or less and momentDot is set.
                if (momentUnread > 0) {
                    // 数字药丸，贴在标题右上角
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 9.dp, y = (-6).dp)
                            .height(16.dp)
                            .widthIn(min = 16.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(Color(0xFFFF2A20))
                            .padding(horizontal = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Counts above 99 are capped. For example, 150 shows "99+" while
                        // 99 shows "99", which keeps the pill at about two to three glyphs
                        // wide.
                        Text(
                            if (momentUnread > 99) "99+" else "$momentUnread",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 12.sp
                        )
                    }
                } else if (momentDot) {
                    Box(
                        Modifier.align(Alignment.TopEnd).offset(x = 9.dp, y = (-6).dp)
                            .size(8.dp).clip(RoundedCornerShape(99.dp)).background(Color(0xFFFF2A20))
                    )
                }
            }
            // The weight takes all leftover width so the chevron stays at the right edge
            // whatever the title width.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, null, tint = textSecondary, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Shared row: tinted 40dp icon tile, title with description, and trailing chevron. The whole row
 * is the click target.
 */
@Composable
internal fun DiscoverRow(icon: ImageVector, title: String, desc: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(orangeSoft),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, tint = orange, modifier = Modifier.size(23.dp)) }
        Spacer(Modifier.width(11.dp))
        // weight(1f) lets the text column fill the space between icon and chevron, so long text
        // wraps instead of pushing the chevron off.
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            // An empty desc still lays out this Text and the 2dp spacer above it, so rows with and
            // without a description keep the same height.
            Text(desc, color = textSecondary, fontSize = 11.sp)
        }
        Icon(Icons.Default.ChevronRight, null, tint = textSecondary, modifier = Modifier.size(18.dp))
    }
}
