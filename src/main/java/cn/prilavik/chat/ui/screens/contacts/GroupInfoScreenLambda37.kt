/*
 * Holds the group detail, the inviteable friends, the current user id, the owner and admin flags,
 * the snackbar host and the action callbacks, so a piece of group info content can be drawn later
 * as a (Composer, Int) function. Each call forwards them, then the composer and change value, to
 * groupInfoScreenLambda37.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.Contact
import cn.prilavik.chat.data.model.GroupDetail

/**
 * The detail and myUserId values may be null and are passed on as they are. The $$changed and
 * $$dirty integers are fixed at construction, while the $changed given to invoke can differ on
 * each call.
 */
internal class GroupInfoScreenLambda37(private val `$detail`: GroupDetail?, private val `$inviteableFriends`: List<Contact>, private val `$myUserId`: Long?, private val `$isOwner`: Boolean, private val `$isAdmin`: Boolean, private val `$snack`: SnackbarHostState, private val `$onMemberProfile`: () -> Unit, private val `$onNicknameChange`: (String) -> Unit, private val `$onInviteFriends`: (List<Long>) -> Unit, private val `$onRemarkChange`: () -> Unit, private val `$onToggleAutoApprove`: () -> Unit, private val `$onManageActivities`: () -> Unit, private val `$$changed`: Int, private val `$$dirty`: Int) :
	(Composer, Int) -> Unit {
	override fun invoke(`$composer`: Composer, `$changed`: Int) {
		groupInfoScreenLambda37(this@GroupInfoScreenLambda37.`$detail`, this@GroupInfoScreenLambda37.`$inviteableFriends`, this@GroupInfoScreenLambda37.`$myUserId`, this@GroupInfoScreenLambda37.`$isOwner`, this@GroupInfoScreenLambda37.`$isAdmin`, this@GroupInfoScreenLambda37.`$snack`, this@GroupInfoScreenLambda37.`$onMemberProfile`, this@GroupInfoScreenLambda37.`$onNicknameChange`, this@GroupInfoScreenLambda37.`$onInviteFriends`, this@GroupInfoScreenLambda37.`$onRemarkChange`, this@GroupInfoScreenLambda37.`$onToggleAutoApprove`, this@GroupInfoScreenLambda37.`$onManageActivities`, this@GroupInfoScreenLambda37.`$$changed`, this@GroupInfoScreenLambda37.`$$dirty`, `$composer`, `$changed`);
	}
}
