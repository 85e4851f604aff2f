/*
 * Renders moment notifications as a full-size scrolling list, with one card per notification and a
 * footer that shows the loading-more state. The notifications and loading flag are read from state
 * holders the caller owns, so replacing either value recomposes the list. Clicking a card hands
 * that notification's moment id to onOpenMoment.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.MomentNotification

@Composable
internal fun BoxScope.MomentNotificationsContent(
    listState: LazyListState,
    notifications: MutableState<List<MomentNotification>>,
    loadingMore: MutableState<Boolean>,
    onOpenMoment: (Long) -> Unit
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        // Items are keyed by notification id, so ids must be unique within the list, because
        // duplicate keys make LazyColumn throw.
        items(
            items = notifications.value,
            key = { it.id }
        ) { notification ->
            val onClickMap = remember(onOpenMoment, notification) {
                { onOpenMoment(notification.momentId) }
            }
            NotificationCard(
                notification = notification,
                onClick = onClickMap
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The footer always comes after the last notification, and it still shows when the list is
        // empty.
        item(key = "moment-notifications-footer") {
            MomentNotificationsFooter(loadingMore = loadingMore.value)
        }
    }
}
