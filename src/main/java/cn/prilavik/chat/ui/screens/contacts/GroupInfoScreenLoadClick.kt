/*
 * Turns a group info reload into a no-argument click callback that captures the scope, the
 * loading, detail, join-request and error states, the container, group id, app state and snackbar
 * host.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenLoadClick(private val `$scope`: CoroutineScope, private val `$loading$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$groupId`: Long, private val `$appState`: AppState, private val `$snack`: SnackbarHostState, private val `$detail$delegate`: MutableState<*>, private val `$joinRequests$delegate`: MutableState<*>, private val `$error$delegate`: MutableState<*>) :
	() -> Unit {
	/**
	 * Each click hands every captured value to groupInfoScreenLoadClick. The states are typed
	 * MutableState<*> here, so their element types are only checked where they are used.
	 */
	override fun invoke() {
		groupInfoScreenLoadClick(this@GroupInfoScreenLoadClick.`$scope`, this@GroupInfoScreenLoadClick.`$loading$delegate`, this@GroupInfoScreenLoadClick.`$container`, this@GroupInfoScreenLoadClick.`$groupId`, this@GroupInfoScreenLoadClick.`$appState`, this@GroupInfoScreenLoadClick.`$snack`, this@GroupInfoScreenLoadClick.`$detail$delegate`, this@GroupInfoScreenLoadClick.`$joinRequests$delegate`, this@GroupInfoScreenLoadClick.`$error$delegate`);
	}
}
