/*
 * Turns the group info screen's join-request handler into a callback that takes one
 * GroupJoinRequest. It keeps the scope, busy, join-request, detail and error states, the
 * container, group id, snackbar host and app state, and passes them with the request to
 * groupInfoScreenLambda23.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenLambda23(private val `$scope`: CoroutineScope, private val `$busy$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$groupId`: Long, private val `$snack`: SnackbarHostState, private val `$joinRequests$delegate`: MutableState<*>, private val `$appState`: AppState, private val `$detail$delegate`: MutableState<*>, private val `$error$delegate`: MutableState<*>) :
	(GroupJoinRequest) -> Unit {
	/**
	 * The request is appended last, after every captured value, matching the parameter order of
	 * groupInfoScreenLambda23.
	 */
	override fun invoke(request: GroupJoinRequest) {
		groupInfoScreenLambda23(this@GroupInfoScreenLambda23.`$scope`, this@GroupInfoScreenLambda23.`$busy$delegate`, this@GroupInfoScreenLambda23.`$container`, this@GroupInfoScreenLambda23.`$groupId`, this@GroupInfoScreenLambda23.`$snack`, this@GroupInfoScreenLambda23.`$joinRequests$delegate`, this@GroupInfoScreenLambda23.`$appState`, this@GroupInfoScreenLambda23.`$detail$delegate`, this@GroupInfoScreenLambda23.`$error$delegate`, request);
	}
}
