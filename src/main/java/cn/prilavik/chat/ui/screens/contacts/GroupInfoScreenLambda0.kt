/*
 * Captures the full set of group info values and callbacks so the screen content can be drawn
 * later as a (Composer, Int) function. Invoking it forwards every captured argument, followed by
 * the composer and the incoming change value, to groupInfoScreenLambda0.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMember

/**
 * The changed, changed1 and defaults integers captured at construction are forwarded unchanged,
 * separately from the $changed value given to each invoke call, so the two must not be swapped.
 */
internal class GroupInfoScreenLambda0(private val detail: GroupDetail?, private val isOwner: Boolean, private val isAdmin: Boolean, private val isManager: Boolean, private val loading: Boolean, private val refreshing: Boolean, private val pendingJoinCount: Int, private val showSupportButton: Boolean, private val onRetry: () -> Unit, private val onRefresh: () -> Unit, private val onGroupNameChange: (String) -> Unit, private val inviteBusy: Boolean, private val onMemberProfile: (GroupMember) -> Unit, private val onInviteFriends: () -> Unit, private val onRenameGroup: () -> Unit, private val onToggleGroupMute: () -> Unit, private val onNicknameChange: (String) -> Unit, private val onRemarkChange: (String) -> Unit, private val onManageActivities: () -> Unit, private val destructiveBusy: Boolean, private val changed: Int, private val changed1: Int, private val defaults: Int) : (Composer, Int) -> Unit {
	/**
	 * Only the composer and change value come from the caller on each call; every other argument
	 * is the snapshot taken when this object was built, so a newer detail or flag value needs a
	 * new instance.
	 */
	override fun invoke(`$composer`: Composer, `$changed`: Int) {
		groupInfoScreenLambda0(this@GroupInfoScreenLambda0.detail, this@GroupInfoScreenLambda0.isOwner, this@GroupInfoScreenLambda0.isAdmin, this@GroupInfoScreenLambda0.isManager, this@GroupInfoScreenLambda0.loading, this@GroupInfoScreenLambda0.refreshing, this@GroupInfoScreenLambda0.pendingJoinCount, this@GroupInfoScreenLambda0.showSupportButton, this@GroupInfoScreenLambda0.onRetry, this@GroupInfoScreenLambda0.onRefresh, this@GroupInfoScreenLambda0.onGroupNameChange, this@GroupInfoScreenLambda0.inviteBusy, this@GroupInfoScreenLambda0.onMemberProfile, this@GroupInfoScreenLambda0.onInviteFriends, this@GroupInfoScreenLambda0.onRenameGroup, this@GroupInfoScreenLambda0.onToggleGroupMute, this@GroupInfoScreenLambda0.onNicknameChange, this@GroupInfoScreenLambda0.onRemarkChange, this@GroupInfoScreenLambda0.onManageActivities, this@GroupInfoScreenLambda0.destructiveBusy, this@GroupInfoScreenLambda0.changed, this@GroupInfoScreenLambda0.changed1, this@GroupInfoScreenLambda0.defaults, `$composer`, `$changed`);
	}
}
