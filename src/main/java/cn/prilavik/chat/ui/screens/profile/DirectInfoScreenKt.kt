/*
 * Holds the state accessors and actions behind a screen's friend-card sharing flow and its
 * confirmation callbacks. Each private helper reads or replaces the `.value` of a Compose state
 * holder, so readers of that state recompose on every write. Toggling a friend checks the selected
 * id set against a maximum held in its own state. Sharing reads that set, uses the sharing flag to
 * block a second submission, and launches a coroutine that calls the social layer. Failed ids are
 * then mapped back to display names from the friends state.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ConversationDetail
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setLoadingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readString(state: MutableState<String>): String { return state.value }

/**
 * Callers re-read this on every check instead of caching it, so each comparison sees the set as it
 * is at that moment.
 */
private fun readSelectedIds(state: MutableState<Set<Long>>): Set<Long> { return state.value }

/**
 * Failed ids that have no entry in this list produce no name, so the reported failure names can be
 * fewer than the failed ids.
 */
private fun readFriends(state: MutableState<List<Friend>>): List<Friend> { return state.value }

/**
 * The check uses `>=`, so with a maximum of 3 and three already chosen, a fourth is refused with a
 * toast while a chosen one can still be removed. A maximum of 0 refuses every add.
 */
private fun readMaxSelection(state: MutableState<Int>): Int { return state.value }

private fun setMaxSelection(state: MutableState<Int>, value: Int) { state.value = value }

private fun readSharingFlag(state: MutableState<Boolean>): Boolean { return state.value }

/**
 * Sharing sets this to true before launching and resets it in `finally`, so a thrown error also
 * ends the busy state.
 */
private fun setSharingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Adds or removes a friend from the selection, refusing to go past the allowed maximum.
internal fun toggleFriendSelection(context: Context, selected: MutableState<Set<Long>>, maxSelection: MutableState<Int>, friend: Friend) { val id = friend.user.id; if (readSelectedIds(selected).contains(id)) { setSelectedIds(selected, readSelectedIds(selected) - id) } else if (readSelectedIds(selected).size >= readMaxSelection(maxSelection)) { showCreamToast(context, "最多选择 ${readMaxSelection(maxSelection)} 位好友") } else { setSelectedIds(selected, readSelectedIds(selected) + id) } }

// Sends the user's card to the selected friends and reports the names of those it could not be sent to.
internal fun shareFriendCard(scope: CoroutineScope, sharing: MutableState<Boolean>, selected: MutableState<Set<Long>>, container: AppContainer, userId: Long, onShared: (Int, List<String>) -> Unit, onDismiss: () -> Unit, context: Context, friends: MutableState<List<Friend>>) { if (readSharingFlag(sharing) || readSelectedIds(selected).isEmpty()) return; setSharingFlag(sharing, true); scope.launch { try { val result = container.social.shareUserCard(userId, readSelectedIds(selected).toList()); val failedNames = readFriends(friends).filter { result.failed.contains(it.user.id) }.map { it.displayName }; onShared(result.sent, failedNames); onDismiss() } catch (e: Exception) { showCreamToast(context, e.message ?: "分享失败，请稍后重试") } finally { setSharingFlag(sharing, false) } } }

/**
 * Dismissal is ignored while a share is in flight and becomes possible again once the share's
 * `finally` clears the flag.
 */
internal fun onDismissGuard(onDismiss: () -> Unit, sharing: MutableState<Boolean>) { if (!readSharingFlag(sharing)) onDismiss() }

private fun readUser(state: State<User?>): User? { return state.value }

private fun setConversationDetail(state: MutableState<ConversationDetail?>, detail: ConversationDetail?) { state.value = detail }

private fun setDetailText(state: MutableState<String>, value: String) { state.value = value }

private fun setRemarkInput(state: MutableState<String>, value: String) { state.value = value }

private fun setReportInput(state: MutableState<String>, value: String) { state.value = value }

private fun setFriends(state: MutableState<List<Friend>>, list: List<Friend>) { state.value = list }

private fun setString(state: MutableState<String>, value: String) { state.value = value }

/**
 * The whole set is replaced with a new one rather than mutated. For example, toggling 2 off {1, 2}
 * writes {1}.
 */
private fun setSelectedIds(state: MutableState<Set<Long>>, ids: Set<Long>) { state.value = ids }

/**
 * This casts the untyped holder to `MutableState<Boolean>` and passes every argument on in the
 * same order.
 */
fun forwardLambda72(scope: CoroutineScope, state: MutableState<*>, user: User, flag: Boolean, container: AppContainer, context: Context, navigator: Navigator, snackbarHostState: SnackbarHostState): Unit { return confirmBlockToggle(scope, state as MutableState<Boolean>, user, flag, container, context, navigator, snackbarHostState) }

fun forwardLambda64(user: User, scope: CoroutineScope, state: MutableState<*>, container: AppContainer, userId: Long, navigator: Navigator, snackbarHostState: SnackbarHostState): Unit { return confirmDeleteFriend(user, scope, state as MutableState<Boolean>, container, userId, navigator, snackbarHostState) }

fun forwardLambda68(scope: CoroutineScope, state: MutableState<*>, container: AppContainer, userId: Long, context: Context, navigator: Navigator, snackbarHostState: SnackbarHostState): Unit { return confirmDeleteChat(scope, state as MutableState<Boolean>, container, userId, context, navigator, snackbarHostState) }

/**
 * The first and third holders are cast to `MutableState<Boolean>` and the second to
 * `MutableState<String?>`. The reason and the text are passed last.
 */
fun forwardLambda78(scope: CoroutineScope, state: MutableState<*>, state1: MutableState<*>, container: AppContainer, user: User, snackbarHostState: SnackbarHostState, state3: MutableState<*>, reason: String, text: String): Unit { return submitReport(scope, state as MutableState<Boolean>, state1 as MutableState<String?>, container, user, snackbarHostState, state3 as MutableState<Boolean>, reason, text) }
