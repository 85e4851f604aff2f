/*
 * Builds a column of three settings rows (about, user agreement, privacy policy), each pushing its
 * own route onto the shared Navigator when tapped, with thin dividers between them.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Divider

/** 关于 / 协议 / 隐私。 */
@Composable
internal fun AboutRows(navigator: Navigator) {
    Column {
        // The version in this subtitle is literal text, so it does not follow the app's actual
        // version and must be edited by hand.
        SettingsRow(
            Icons.Filled.Info, "关于橘子聊", "版本 v3.1.3、版本更新与下载",
            { navigator.push(Route.About) }
        )
        // Each divider is 0.5 dp thick and inset 54 dp from the start edge, so it stops short of
        // the row's leading edge; the same values repeat between both pairs of rows.
        HorizontalDivider(
            thickness = 0.5.dp, color = Divider,
            modifier = Modifier.padding(start = 54.dp)
        )
        SettingsRow(
            Icons.Filled.Shield, "用户协议", "服务条款与用户行为规范",
            { navigator.push(Route.UserAgreement) }
        )
        HorizontalDivider(
            thickness = 0.5.dp, color = Divider,
            modifier = Modifier.padding(start = 54.dp)
        )
        SettingsRow(
            Icons.Filled.Public, "隐私政策", "个人信息收集、使用与保护",
            { navigator.push(Route.PrivacyPolicy) }
        )
    }
}
