/*
 * Exposes a second join-request handler for the group info screen as a function taking one
 * GroupJoinRequest, built from the same kinds of captured values as the Lambda23 handler but
 * routed to groupInfoScreenLambda24.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenLambda24(private val `$scope`: CoroutineScope, private val `$busy$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$groupId`: Long, private val `$snack`: SnackbarHostState, private val `$joinRequests$delegate`: MutableState<*>, private val `$appState`: AppState, private val `$detail$delegate`: MutableState<*>, private val `$error$delegate`: MutableState<*>) :
	(GroupJoinRequest) -> Unit {
	/**
	 * Because the MutableState holders themselves are captured, not their values, the target
	 * function works on the screen's live state rather than a copy; the request is passed as the
	 * final argument.
	 */
	override fun invoke(request: GroupJoinRequest) {
		groupInfoScreenLambda24(this@GroupInfoScreenLambda24.`$scope`, this@GroupInfoScreenLambda24.`$busy$delegate`, this@GroupInfoScreenLambda24.`$container`, this@GroupInfoScreenLambda24.`$groupId`, this@GroupInfoScreenLambda24.`$snack`, this@GroupInfoScreenLambda24.`$joinRequests$delegate`, this@GroupInfoScreenLambda24.`$appState`, this@GroupInfoScreenLambda24.`$detail$delegate`, this@GroupInfoScreenLambda24.`$error$delegate`, request);
	}
}
