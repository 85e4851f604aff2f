/*
 * Renders the notification and cache-clearing rows from state the caller owns: it reads
 * notificationsEnabled and cacheSize to choose subtitle text and colour, and only writes
 * clearConfirm when the cache row is tapped. Nothing here clears the cache; that is left to
 * whatever observes clearConfirm.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.notify.NotificationAccess
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.TimeFmt

/** 系统通知（点击去开启）+ 清除缓存。 */
@Composable
internal fun NotificationCacheRows(
    context: Context,
    notificationsEnabled: MutableState<Boolean>,
    cacheSize: MutableLongState,
    clearConfirm: MutableState<Boolean>
) {
    Column {
        // The subtitle text and its colour both follow notificationsEnabled, so when it is false
        // the row asks to be tapped and is drawn in Danger. A tap opens system settings through
        // NotificationAccess whatever the state, and this row never updates the flag itself.
        SettingsRow(
            Icons.Filled.NotificationsActive,
            "新消息通知",
            if (notificationsEnabled.value) "系统通知：已开启" else "系统通知：已关闭，点击去开启",
            { NotificationAccess.openSettings(context) },
            subtitleColor = if (notificationsEnabled.value) TextSecondary else Danger
        )
        HorizontalDivider(
            thickness = 0.5.dp, color = Divider,
            modifier = Modifier.padding(start = 54.dp)
        )
        SettingsRow(
            Icons.Outlined.DeleteSweep, "清除缓存",
            "图片缓存 ${TimeFmt.formatFileSize(cacheSize.longValue)}",
            { clearConfirm.value = true }
        )
    }
}
