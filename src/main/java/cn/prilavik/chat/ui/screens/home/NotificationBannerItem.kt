/*
 * Shows a banner asking the user to turn on notifications while they are off. Visibility is worked
 * out on each recomposition from two caller-owned flags, notificationsEnabled and
 * notifyBannerDismissed, so the banner hides as soon as either one changes.
 */
package cn.prilavik.chat.ui.screens.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.notify.NotificationAccess
import cn.prilavik.chat.ui.components.NotificationOffBanner

internal class NotificationBannerItem(
    private val context: Context,
    private val notifyBannerDismissed: MutableState<Boolean>,
    private val notificationsEnabled: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
                // 通知未开启且横幅未被关闭时显示提示条。
                val notifyBannerVisible =
                    !notificationsEnabled.value && !notifyBannerDismissed.value
                // Both the settings action and the close action set the dismissed flag, so the
                // banner goes away after the user opens settings even while notificationsEnabled
                // is still false, for example before they come back from system settings.
                NotificationOffBanner(
                    visible = notifyBannerVisible,
                    onOpenSettings = {
                        if (NotificationAccess.needsRuntimePermission(context)) {
                            // 需要运行时权限：发起授权请求。
                            NotificationAccess.requestGuide()
                        } else {
                            // 否则跳转系统设置让用户开启。
                            NotificationAccess.openSettings(context)
                        }
                        notifyBannerDismissed.value = true
                    },
                    onDismiss = { notifyBannerDismissed.value = true },
                )
    }
}
