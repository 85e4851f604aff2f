/*
 * Renders the moments feed as one lazy list: a cover header, one animated card per loaded moment,
 * then a load-more footer. The caller owns every piece of state and passes it in by reference, so
 * anything a card callback writes (comment target, reply target, delete targets, number choice,
 * the moments list) is seen by every other reader of the same state object. The list is composed
 * inside a pull-to-refresh box whose scope the caller supplies.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class MomentsListContent(
    private val listState: LazyListState,
    private val me: State<User?>,
    private val coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val nav: Navigator,
    private val context: Context,
    private val coverUploading: MutableState<Boolean>,
    private val moments: MutableState<List<Moment>>,
    private val snack: SnackbarHostState,
    private val commentMoment: MutableState<Moment?>,
    private val replyComment: MutableState<MomentComment?>,
    private val deleteCommentTarget: MutableState<Pair<Moment, MomentComment>?>,
    private val deleteMoment: MutableState<Moment?>,
    private val numberChoice: MutableState<NumberChoice?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
) {

    /**
     * The opt-in is needed for animateItemPlacement, which each moment row uses.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(pullRefreshBox: BoxScope) {
        // Makes the supplied BoxScope the receiver, so the LazyColumn is composed as content of
        // that box.
        with(pullRefreshBox) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // A fixed key keeps the cover item's state when moments are added or removed
                // around it.
                item(key = "moments-cover") {
                    with(MomentsCoverItem(coverPicker, me, coverUploading)) { invoke() }
                }
                // Keying rows by moment id lets Compose keep and animate a row when the list is
                // refreshed, prepended or reordered. LazyColumn needs unique keys, so two moments
                // with the same id in moments.value would fail at runtime.
                items(
                    moments.value,
                    key = { it.id },
                ) { moment ->
                    Column(
                        Modifier.animateItemPlacement(
                            animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                        )
                    ) {
                        MomentCard(
                            moment = moment,
                            currentUserId = me.value?.id ?: 0L,
                            onLike = remember(scope, container, moment) {
                                MomentLikeAction(moment, scope, moments, container, snack)
                            },
                            onComment = remember(moment) {
                                // The comment and reply actions get the same pair of state
                                // holders, so both write the same comment target state.
                                StartCommentAction(moment, commentMoment, replyComment)
                            },
                            onReply = remember(moment) {
                                ReplyCommentAction(moment, commentMoment, replyComment)
                            },
                            onDeleteComment = remember(moment) {
                                // The delete actions only record a target in state and get no
                                // scope or container here.
                                DeleteCommentAction(moment, deleteCommentTarget)
                            },
                            onDelete = remember(moment) {
                                DeleteMomentAction(moment, deleteMoment)
                            },
                            onOpen = remember(nav, moment) {
                                ImageViewerAction(nav, moment)
                            },
                            onOpenProfile = remember(moment, me, nav) {
                                OpenUserProfileAction(moment, nav, me)
                            },
                            onOpenUrl = remember(context, scope) {
                                OpenUrlAction(context, scope, snack)
                            },
                            onPickNumber = remember(scope, container, nav) {
                                OpenNumberAction(
                                    scope = scope,
                                    container = container,
                                    nav = nav,
                                    snack = snack,
                                    numberChoice = numberChoice,
                                )
                            },
                        )
                        // The gap sits inside the animated Column, so it moves together with its
                        // card.
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // LoadMoreFooter is built from the paging flags and then invoked with this item
                // scope as its argument.
                item(key = "moments-footer") {
                    LoadMoreFooter(
                        loadingMore = loadingMore,
                        hasMore = hasMore
                    )(this)
                }
            }
        }
    }
}
