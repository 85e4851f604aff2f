/*
 * Renders three menu cards for the "me" screen and opens this app's system settings page. Each
 * card wraps one MeMenuRow in a Column. Two cards only set a caller-owned MutableState flag to
 * true so the caller can show a sub-page, and the blacklist card pushes Route.Blacklist.
 * openSystemSettings builds an app-details settings intent for this package and shows a snackbar
 * if starting it throws.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 社交设置卡：进入"加我为好友的方式"二级页。 */
@Composable
internal fun socialSettingsCard(showFriendSettings: MutableState<Boolean>) {
    Column {
        MeMenuRow(Icons.Filled.PersonAdd, "加我为好友的方式", "验证方式、验证问题与可添加我的渠道", false) {
            showFriendSettings.value = true
        }
    }
}

/** 好友申请相关：通讯录黑名单（拉黑的人无法给你发消息或申请好友）。 */
@Composable
internal fun friendRequestCard(nav: Navigator) {
    Column {
        MeMenuRow(Icons.Filled.Block, "黑名单管理", "拉黑后对方将无法给你发消息，可在这里解除", false) {
            nav.push(Route.Blacklist)
        }
    }
}

/** 权限管理卡：进入权限管理二级页（相机、相册、麦克风、通知）。 */
@Composable
internal fun permissionCard(showPermissionPage: MutableState<Boolean>) {
    Column {
        MeMenuRow(Icons.Filled.Security, "系统权限", "相机、相册、麦克风与通知的用途和开关", false) {
            showPermissionPage.value = true
        }
    }
}

/** 打开本应用的系统详情页（从中进入「权限」授权或拒绝）；打不开时提示手动前往。 */
internal fun openSystemSettings(context: Context, scope: CoroutineScope, snack: SnackbarHostState) {
    // A "package" scheme Uri carrying this app's own package name is what points the app-details
    // action at this app rather than at a generic settings list.
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
    // runCatching turns any exception from startActivity, such as having no activity to handle the
    // intent, into the failure branch. showSnackbar suspends, so it is launched in the caller's
    // scope.
    runCatching { context.startActivity(intent) }
        .onFailure { scope.launch { snack.showSnackbar("无法打开系统设置，请手动前往") } }
}
