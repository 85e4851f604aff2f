/*
 * Runs a full group info load as one suspending step, raising the loading flag around a call to
 * loadGroupInfo.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal suspend fun GroupInfoScreenLoadAction(`$scope`: CoroutineScope, `$loading$delegate`: MutableState<Boolean>, `$container`: AppContainer, `$groupId`: Long, `$appState`: AppState, `$snack`: SnackbarHostState, `$detail$delegate`: MutableState<GroupDetail?>, `$joinRequests$delegate`: MutableState<List<GroupJoinRequest>>, `$error$delegate`: MutableState<String?>) {
	// loadGroupInfo is a suspending call, so the loading flag returns to false only after it has
	// returned.
	groupInfoScreenSetLoading(`$loading$delegate`, true);
	// The container, group id, app state, snackbar host and the detail, join-request and error
	// state holders go to loadGroupInfo as given, with a final true argument.
	loadGroupInfo(`$container`, `$groupId`, `$appState`, `$snack`, `$detail$delegate`, `$joinRequests$delegate`, `$error$delegate`, true);
	groupInfoScreenSetLoading(`$loading$delegate`, false);
}
