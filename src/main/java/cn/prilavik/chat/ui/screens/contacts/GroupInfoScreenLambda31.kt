/*
 * Provides another (String) -> Unit callback for the group info screen, carrying the remark busy
 * state, the processing-request-ids state and the nickname dialog state alongside the shared
 * scope, container, group id, snackbar host, app state, detail and error states.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenLambda31(private val `$scope`: CoroutineScope, private val `$remarkBusy$delegate`: MutableState<*>, private val `$processingRequestIds$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$groupId`: Long, private val `$snack`: SnackbarHostState, private val `$appState`: AppState, private val `$detail$delegate`: MutableState<*>, private val `$showNicknameDialog$delegate`: MutableState<*>, private val `$error$delegate`: MutableState<*>) :
	(String) -> Unit {
	/**
	 * Invoking it sends the ten captured values and then the input text to
	 * groupInfoScreenLambda31. The order must match that function exactly, because several
	 * arguments share the MutableState<*> type and would still compile if swapped.
	 */
	override fun invoke(input: String) {
		groupInfoScreenLambda31(this@GroupInfoScreenLambda31.`$scope`, this@GroupInfoScreenLambda31.`$remarkBusy$delegate`, this@GroupInfoScreenLambda31.`$processingRequestIds$delegate`, this@GroupInfoScreenLambda31.`$container`, this@GroupInfoScreenLambda31.`$groupId`, this@GroupInfoScreenLambda31.`$snack`, this@GroupInfoScreenLambda31.`$appState`, this@GroupInfoScreenLambda31.`$detail$delegate`, this@GroupInfoScreenLambda31.`$showNicknameDialog$delegate`, this@GroupInfoScreenLambda31.`$error$delegate`, input);
	}
}
