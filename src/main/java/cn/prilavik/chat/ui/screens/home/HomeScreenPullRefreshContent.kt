/*
 * Renders the home screen body: a pull-to-refresh wrapper around one lazy list of an optional
 * announcement, a notification banner, then exactly one of loading, error, empty or conversation
 * rows, and a closing spacer. The caller creates and owns every state holder and passes them in;
 * this class reads them to choose list items and hands them on to the item classes and to
 * homeScreenRefresh. A pull launches homeScreenRefresh in the supplied scope, and the refreshing
 * flag it is given drives the spinner. A fading overlay sits above the list during a first load
 * that has nothing to show.
 */
package cn.prilavik.chat.ui.screens.home

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CreamBg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Each MutableState is shared by reference, so any write made by an
 * item class or by the refresh call is seen on the next recomposition.
 */
internal class HomeScreenPullRefreshContent(
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val conversationsState: State<List<Conversation>>,
    private val container: AppContainer,
    private val refreshing: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val error: MutableState<String?>,
    private val publicConfig: MutableState<PublicConfig?>,
    private val listState: LazyListState,
    private val announcementText: String,
    private val context: Context,
    private val announcementKey: String,
    private val notifyBannerDismissed: MutableState<Boolean>,
    private val navigator: Navigator,
    private val meState: State<User?>,
    private val haptic: HapticFeedback,
    private val announcementDismissed: MutableState<Boolean>,
    private val showAnnouncementDetail: MutableState<Boolean>,
    private val notificationsEnabled: MutableState<Boolean>,
    private val initialLoading: MutableState<Boolean>,
    private val drafts: MutableState<Map<Long, String>>,
    private val actionConversation: MutableState<Conversation?>,
    private val deleteTarget: MutableState<Conversation?>,
) {
    /**
     * Meant to be called once per screen composition with the scaffold's inner padding, which is
     * applied to the refresh box.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The refresh lambda launches and returns at once. The spinner only follows whatever value
        // homeScreenRefresh leaves in the shared refreshing state.
        PullRefreshBox(
            refreshing = refreshing.value,
            onRefresh = {scope.launch {homeScreenRefresh(refreshing, appState, snack, error, conversationsState, container, publicConfig)}},
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            val conversations = conversationsState.value
            // The sorted list is kept across recompositions and is rebuilt only when the
            // conversations value changes, for example after a refresh replaces the list.
            val sorted = remember(conversations) { sortHomeConversations(conversationsState.value) }
            Box(Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(CreamBg),
                    state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 10.dp),
                ) {
                    // A blank text hides the announcement even if it has not been dismissed.
                    if (announcementText.isNotBlank() && !announcementDismissed.value) {
                        item(key = "home-announcement") {
                            AnnouncementItem(announcementText, context, announcementKey, showAnnouncementDetail, announcementDismissed)(this)
                        }
                    }
                    // Always added. Whether it draws anything is left to NotificationBannerItem.
                    item(key = "home-notify-banner") {
                        NotificationBannerItem(context, notifyBannerDismissed, notificationsEnabled)(this)
                    }
                    // Order sets priority. Loading wins over error only while the list is empty,
                    // so with initialLoading true, an error set and no conversations, the loading
                    // row shows. Once any conversation exists, the rows show regardless of loading
                    // or error.
                    if (initialLoading.value && conversationsState.value.isEmpty()) {
                        item(key = "home-loading") { HomeLoadingItem() }
                    } else if (error.value != null && conversationsState.value.isEmpty()) {
                        item(key = "home-error") {
                            HomeErrorItem(scope, appState, conversationsState, error, initialLoading, snack)
                        }
                    } else if (conversationsState.value.isEmpty()) {
                        item(key = "home-empty") { HomeEmptyItem(navigator) }
                    } else {
                        // Keys join "home-conv-" and the id, so rows keep their identity when
                        // sorting moves them. LazyColumn rejects duplicate keys, so ids must be
                        // unique. Each row gets the whole sorted list plus its index instead of
                        // the element.
                        itemsIndexed(sorted, key = { _, conversation -> "home-conv-" + conversation.id }) { i, _ ->
                            ConversationItem(
                                sorted,
                                navigator,
                                haptic,
                                scope,
                                container,
                                meState,
                                drafts,
                                actionConversation,
                                snack,
                                deleteTarget,
                            )(this, i)
                        }
                    }
                    // Added after every branch, so it is always the last item.
                    item(key = "home-bottom") { HomeBottomSpacer() }
                }
                // Full-screen loading indicator while the first load has nothing to show yet
                AnimatedVisibility(
                    visible = initialLoading.value && conversationsState.value.isEmpty() && error.value == null,
                    enter = fadeIn(tween(120)),
                    exit = fadeOut(tween(200)),
                ) {
                    // Drawn after the list in the same Box, so it covers it. It is hidden whenever
                    // error is set, leaving the in-list loading row as the only indicator in that
                    // case.
                    HomeLoadingOverlay()
                }
            }
        }
    }
}
