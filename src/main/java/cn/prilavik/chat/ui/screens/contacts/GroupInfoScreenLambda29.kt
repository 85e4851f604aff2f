/*
 * Wraps a text-input handler of the group info screen as a (String) -> Unit callback. The captured
 * scope, the invite and nickname busy states, the container, group id, snackbar host, app state,
 * and the detail, invite-dialog and error states are forwarded together with the entered text to
 * groupInfoScreenLambda29.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenLambda29(private val `$scope`: CoroutineScope, private val `$inviteBusy$delegate`: MutableState<*>, private val `$nicknameBusy$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$groupId`: Long, private val `$snack`: SnackbarHostState, private val `$appState`: AppState, private val `$detail$delegate`: MutableState<*>, private val `$showInviteDialog$delegate`: MutableState<*>, private val `$error$delegate`: MutableState<*>) :
	(String) -> Unit {
	/**
	 * The class does no trimming or checking of the input; the string goes through as received,
	 * placed after all captured values.
	 */
	override fun invoke(input: String) {
		groupInfoScreenLambda29(this@GroupInfoScreenLambda29.`$scope`, this@GroupInfoScreenLambda29.`$inviteBusy$delegate`, this@GroupInfoScreenLambda29.`$nicknameBusy$delegate`, this@GroupInfoScreenLambda29.`$container`, this@GroupInfoScreenLambda29.`$groupId`, this@GroupInfoScreenLambda29.`$snack`, this@GroupInfoScreenLambda29.`$appState`, this@GroupInfoScreenLambda29.`$detail$delegate`, this@GroupInfoScreenLambda29.`$showInviteDialog$delegate`, this@GroupInfoScreenLambda29.`$error$delegate`, input);
	}
}
