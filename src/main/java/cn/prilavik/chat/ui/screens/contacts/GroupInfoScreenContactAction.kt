/*
 * Packages the group info screen's contact-support action as a no-argument callback that carries
 * everything the action needs.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoScreenContactAction(private val `$scope`: CoroutineScope, private val `$supportConnecting$delegate`: MutableState<*>, private val `$container`: AppContainer, private val `$nav`: Navigator, private val `$snack`: SnackbarHostState) :
	() -> Unit {
	/**
	 * Each call passes the captured scope, connecting-flag state, container, navigator and
	 * snackbar host to groupInfoScreenContactSupport in that fixed order; the class keeps nothing
	 * between calls.
	 */
	override fun invoke() {
		groupInfoScreenContactSupport(this@GroupInfoScreenContactAction.`$scope`, this@GroupInfoScreenContactAction.`$supportConnecting$delegate`, this@GroupInfoScreenContactAction.`$container`, this@GroupInfoScreenContactAction.`$nav`, this@GroupInfoScreenContactAction.`$snack`);
	}
}
