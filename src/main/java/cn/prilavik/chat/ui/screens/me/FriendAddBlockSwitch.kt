/*
 * Renders one toggle bound to the blockFriendRequests flag of a PrivacySettings snapshot and hands
 * each toggle to submitFriendAddSettings as both a partial request and a full copy of the
 * settings. The row reads saving only to disable itself. saving, settingsState and snack are
 * passed through unchanged.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.data.model.PrivacySettings

import kotlinx.coroutines.CoroutineScope

/**
 * Switch row that blocks every new friend-request entry point. Toggling it
 * submits the change through [submitFriendAddSettings] together with the
 * optimistically updated settings.
 */
internal class FriendAddBlockSwitch(
    private val current: PrivacySettings,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val saving: MutableState<Boolean>,
    private val settingsState: MutableState<PrivacySettings?>,
    private val snack: SnackbarHostState,
) {
    @Composable
    fun Content() {
        // The subtitle follows the flag in the current snapshot, not the switch's pending
        // position, so it changes only when a new snapshot is passed in.
        val description = if (current.blockFriendRequests) "已关闭全部好友申请入口" else "好友申请会按下方规则处理"
        // The handler is remembered with scope, container and current as keys, so a new snapshot
        // rebuilds it and the copy always starts from the latest settings. For example, if
        // current.blockFriendRequests is false, checking sends
        // PrivacyUpdateReq(blockFriendRequests = true) and a copy that differs only in that field.
        // The row stays disabled while saving.value is true.
        SettingSwitchRow(
            icon = Icons.Filled.PersonAdd,
            title = "禁止加我为好友",
            subtitle = description,
            checked = current.blockFriendRequests,
            enabled = !saving.value,
            onCheckedChange = remember(scope, container, current) {
                { checked: Boolean ->
                    submitFriendAddSettings(
                        scope,
                        saving,
                        settingsState,
                        container,
                        snack,
                        PrivacyUpdateReq(blockFriendRequests = checked),
                        current.copy(blockFriendRequests = checked),
                    )
                }
            },
        )
    }
}
