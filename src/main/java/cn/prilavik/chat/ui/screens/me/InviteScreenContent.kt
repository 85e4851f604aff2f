/*
 * Draws the invite screen entirely from state that the caller owns. Every flag, the summary and
 * the record list come in as MutableState, so changing any of them recomposes the screen, and
 * reloadInvites and refreshInvites write their results back into those same objects on the given
 * scope. The top-level branch picks a spinner, an error with retry, a plain error, or the full
 * list, and the summary decides which one. Once a summary exists, the list shows the code card,
 * stats, reward rules, paged records with their loading, empty and footer states, and a help card.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteSummary
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own, and nothing here changes loadingMore or hasMore. Whatever
 * loads the following pages must update them, or the footer and empty state stay stale.
 */
internal class InviteScreenContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val summary: MutableState<InviteSummary?>,
    private val error: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val records: MutableState<List<InviteRecord>>,
    private val hasMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val context: Context,
    private val nav: Navigator,
    private val loadingMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // A loaded summary wins over the other states. With loading true and summary already
            // set, the code skips this spinner and falls through to the list, so a reload never
            // blanks a screen that is already showing.
            if (loading.value && summary.value == null) LoadingState()
            else if (error.value != null && summary.value == null) ErrorState(
                error.value ?: "加载失败", onRetry = {
                    scope.launch {
                        // Retry runs a full reload that drives the loading flag. While summary
                        // stays null, the spinner branch above shows during the retry.
                        reloadInvites(loading, container, snack, summary, error, records, hasMore)
                    }
                },
            )
            else if (summary.value == null) {
                // Reached when nothing is loading and no error message is set, yet summary is
                // still null. This state offers no retry button.
                ErrorState("加载失败，请稍后重试")
            } else {
                // Binding s keeps every card in this pass reading the same summary snapshot.
                summary.value?.let { s ->
                    PullRefreshBox(
                        refreshing = refreshing.value,
                        onRefresh = {
                            scope.launch {
                                // Pull-to-refresh drives the separate refreshing flag rather than
                                // loading, so the list stays visible while it refreshes.
                                refreshInvites(
                                    refreshing, container, snack, summary, error, records, hasMore,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // listState comes from the caller, so the scroll position lasts as long as
                        // the caller keeps that object.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                            state = listState,
                        ) {
                            // Fixed string keys let LazyColumn keep each card's item state when
                            // the records between the cards grow or change.
                            item(key = "invite-code") {
                                InviteCodeCard(
                                    code = s.myCode,
                                    isActivated = s.isActivated,
                                    shareUrl = s.shareUrl,
                                    hasRewarded = s.hasRewarded,
                                    onCopyCode = {
                                        clipboard(context, s.myCode)
                                        scope.launch { snack.showSnackbar("邀请码已复制") }
                                    },
                                    onShareLink = {
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                            // Plain-text type lets the chooser offer any app that
                                            // accepts shared text, and the message embeds both the
                                            // code and the share URL.
                                            type = "text/plain"
                                            putExtra(
                                                Intent.EXTRA_TEXT,
                                                "邀请你加入橘子聊天！使用我的邀请码 ${s.myCode}，一起享受高级加密消息服务。下载链接：${s.shareUrl}"
                                            )
                                        }
                                        context.startActivity(
                                            Intent.createChooser(intent, "分享到")
                                        )
                                    },
                                )
                            }

                            item(key = "invite-stats") {
                                InviteStatsCard(
                                    totalInvited = s.totalInvited,
                                    activatedCount = s.activatedCount,
                                    pendingCount = s.pendingCount,
                                    totalRewards = s.totalRewards,
                                )
                            }

                            item(key = "invite-rewards") {
                                RewardRulesCard(
                                    inviterReward = s.rewardRules.inviter,
                                    inviteeReward = s.rewardRules.invitee,
                                )
                            }

                            item(key = "invite-records-header") {
                                Text(
                                    "邀请记录", style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }

                            // First page of records is still on its way
                            if (records.value.isEmpty() && hasMore.value) item(key = "invite-records-loading") {
                                // This shows when the list is empty but more pages are expected.
                                // For example, before the first page arrives, records is empty and
                                // hasMore is true.
                                Box(
                                    Modifier.fillMaxWidth().padding(24.dp),
                                    contentAlignment = Alignment.Center,
                                ) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
                            }

                            // The empty state needs hasMore to be false, so it does not flash
                            // while the first page is still loading. It is the inverse of the
                            // spinner case above, so at most one of the two appears.
                            if (records.value.isEmpty() && !hasMore.value) item(key = "invite-records-empty") {
                                Column(
                                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 40.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Icon(
                                        Icons.Default.People, null, Modifier.size(64.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                    )

                                    Spacer(Modifier.height(16.dp))

                                    Text(
                                        "暂无邀请记录", style = MaterialTheme.typography.bodyLarge,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )

                                    Spacer(Modifier.height(8.dp))

                                    Text(
                                        "开始邀请好友，一起享受高级服务",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }

                            // Records are keyed by their id. LazyColumn throws on duplicate keys,
                            // so the list must not hold two records with the same id.
                            items(records.value, key = { it.id }) { record ->
                                InviteRecordItem(
                                    record = record,
                                    onClick = { nav.profile(record.inviteeMemberDbId) },
                                )
                            }

                            // Paging indicator or end-of-list hint
                            item(key = "invite-records-footer") {
                                // The paging spinner takes precedence over the end hint. The end
                                // hint needs at least one record, so an empty list shows the empty
                                // state instead of "no more". When neither holds, the footer item
                                // stays present but draws nothing.
                                if (loadingMore.value) Box(
                                    Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center,
                                ) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }
                                else if (!hasMore.value && records.value.isNotEmpty()) Box(
                                    Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "没有更多记录", style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }

                            // The help card always comes last, after the footer, whatever the
                            // paging state.
                            item(key = "invite-help") { InviteHelpCard() }
                        }
                    }
                }
            }
        }
    }
}
