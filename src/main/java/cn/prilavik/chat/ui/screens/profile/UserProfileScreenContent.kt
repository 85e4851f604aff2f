/*
 * Renders the body of a user profile screen, showing a loading indicator, an error page with a
 * retry button, or the loaded profile. The class holds no state of its own. Every value it reads
 * or toggles is a MutableState passed in by its caller, so setting a dialog or sheet flag here
 * only takes effect where the caller observes that state. Reloads run refreshProfile and
 * loadMoments in the given scope, and messaging runs sendMessage; each receives the same state
 * holders as arguments. This code only ever sets dialog flags to true and never clears them.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.UserDetail
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles screen state, navigation and data access so the composable body can be called like a
 * function with the scaffold's padding.
 */
internal class UserProfileScreenContent(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<UserDetail?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val userId: Long,
    private val groupId: Long?,
    private val nav: Navigator,
    private val remarkState: MutableState<String>,
    private val blockedState: MutableState<Boolean>,
    private val isSelf: Boolean,
    private val shareOpenState: MutableState<Boolean>,
    private val reportOpenState: MutableState<Boolean>,
    private val momentsState: MutableState<List<Moment>>,
    private val momentsLoadingState: MutableState<Boolean>,
    private val momentsErrorState: MutableState<String?>,
    private val showMomentsPageState: MutableState<Boolean>,
    private val actionLoadingState: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val answerDialogState: MutableState<Boolean>,
    private val addDialogState: MutableState<Boolean>,
    private val remarkDialogState: MutableState<Boolean>,
    private val deleteDialogState: MutableState<Boolean>,
    private val blockDialogState: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke, an instance is called as content(padding) inside a Composable, and
     * it recomposes when any MutableState it reads changes.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The order of the branches matters. Loading wins over everything else. The error page
        // appears only when no detail has been loaded yet, so an error raised after a successful
        // load keeps showing the earlier detail. If none of the conditions hold, the padded Box
        // stays empty.
        when {
            loadingState.value -> LoadingState()
            errorState.value != null && detailState.value == null -> {
                // The branch condition has just checked errorState.value for null, so this read
                // cannot throw.
                val err = errorState.value!!
                Column(Modifier.fillMaxSize()) {
                    // simple top bar for error state
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .padding(horizontal = 6.dp),
                    ) {
                        // Keyed on nav so the lambda keeps its identity across recompositions. The
                        // trailing Unit makes it a () -> Unit whatever pop returns.
                        val backToHome = remember(nav) { { nav.pop(); Unit } }
                        IconButton(
                            onClick = backToHome,
                            modifier = Modifier.align(Alignment.CenterStart),
                        ) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                        Text(
                            "详细资料",
                            modifier = Modifier.align(Alignment.Center),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The retry lambda launches refreshProfile with the loading, detail, remark,
                    // blocked and error states. The lambda is rebuilt only when scope, container,
                    // userId or groupId changes.
                    val retryAction = remember(scope, container, userId, groupId) {
                        { scope.launch { refreshProfile(loadingState, container, userId, groupId, detailState, remarkState, blockedState, errorState) } }
                    }
                    // The Job returned by launch is discarded, so nothing stops a second tap from
                    // starting a parallel refresh.
                    ErrorState(message = err) { retryAction() }
                }
            }
            // This branch also runs when errorState is non-null, as long as a detail has already
            // been loaded.
            detailState.value != null -> {
                val detail = detailState.value!!
                val user = detail.user
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val backAction = remember(nav) { { nav.pop(); Unit } }
                    // The group settings route needs both ids, so onGroupSettings is null when the
                    // profile was not opened with a groupId.
                    val onGroupSettings = if (groupId != null) {
                        remember(nav, groupId, userId) { { nav.push(Route.GroupMemberSettings(groupId, userId)) } }
                    } else {
                        null
                    }
                    // These lambdas are remembered without keys. They only write to
                    // constructor-held state, so they stay valid for this instance.
                    val shareAction = remember { { shareOpenState.value = true } }
                    val reportAction = remember { { reportOpenState.value = true } }
                    // showActions is false on the viewer's own profile, so the share and report
                    // callbacks are supplied but gated by this flag.
                    ProfileHero(
                        user = user,
                        onBack = backAction,
                        onGroupSettings = onGroupSettings,
                        showActions = !isSelf,
                        onShare = shareAction,
                        onReport = reportAction,
                    )
                    Spacer(Modifier.height(12.dp))
                    ProfileInfoCard(user)
                    Spacer(Modifier.height(12.dp))
                    // The refresh here reloads only the moments list through loadMoments, not the
                    // profile detail.
                    ProfileMomentsCard(
                        moments = momentsState.value,
                        loading = momentsLoadingState.value,
                        error = momentsErrorState.value,
                        onRefresh = remember(scope, container, userId) {
                            { scope.launch { loadMoments(container, userId, momentsLoadingState, momentsState, momentsErrorState) } }
                        },
                        onOpenMoments = remember { { showMomentsPageState.value = true } },
                        onOpenMoment = remember { { _: Moment -> showMomentsPageState.value = true } },
                    )
                    Spacer(Modifier.height(12.dp))
                    // isFriendOnly is true when there is no groupId, meaning the profile was
                    // opened outside a group context.
                    ProfileActionCard(
                        detail = detail,
                        isSelf = isSelf,
                        actionLoading = actionLoadingState.value,
                        onEditProfile = remember(nav) { { nav.push(Route.EditProfile) } },
                        onPrimaryAction = remember(scope, container, userId, nav) {
                            {
                                sendMessage(
                                    scope,
                                    actionLoadingState,
                                    container,
                                    userId,
                                    nav,
                                    snack,
                                )
                            }
                        },
                        onAddFriend = remember(detail) {
                            {
                                // The "question" and "confirm" modes ask for an answer before
                                // sending a request. Any other value, including an unknown one,
                                // opens the plain add dialog.
                                if (detail.friendAddMode == "question" || detail.friendAddMode == "confirm") {
                                    answerDialogState.value = true
                                } else {
                                    addDialogState.value = true
                                }
                            }
                        },
                        onRemark = remember { { remarkDialogState.value = true } },
                        onDelete = remember { { deleteDialogState.value = true } },
                        isFriendOnly = groupId == null,
                        isBlocked = blockedState.value,
                        onBlockUser = remember { { blockDialogState.value = true } },
                    )
                    // Bottom gap so the last card clears the end of the scrollable column.
                    Spacer(Modifier.height(22.dp))
                }
            }
        }
        }
    }
}
