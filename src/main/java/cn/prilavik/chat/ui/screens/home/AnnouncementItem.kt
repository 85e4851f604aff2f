/*
 * Draws the announcement card as a lazy-list item; the class is itself a composable function of
 * LazyItemScope and changes only the state holders the caller passes in.
 */
package cn.prilavik.chat.ui.screens.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AnnouncementItem(
    private val announcementText: String,
    private val context: Context,
    private val announcementKey: String,
    private val showAnnouncementDetail: MutableState<Boolean>,
    private val announcementDismissed: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
                    // A tap only raises the detail flag for the caller to act on, while dismissing
                    // hides the card through the shared flag and also stores the dismissal under
                    // the key.
                    AnnouncementCard(
                        text = announcementText,
                        onClick = { showAnnouncementDetail.value = true },
                        onDismiss = {
                            // 关闭后按 announcementKey 持久化"不再显示"。
                            announcementDismissed.value = true
                            dismissAnnouncement(context, announcementKey)
                        },
                    )
    }
}
