/*
 * Groups the notification permission helpers. enabled and needsRuntimePermission are synchronous
 * checks against the given Context, and requestGuide pushes a Unit event into a shared flow that
 * the UI turns into a permission prompt. openSettings and openAppNotificationSettings launch
 * system settings screens from any Context, falling back to the app details page when the
 * notification page cannot be opened.
 */
package cn.prilavik.chat.notify

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 系统通知权限：查询是否可发通知、发起运行时授权、跳转系统通知设置。
 *
 * 运行时授权（Android 13+ 的 POST_NOTIFICATIONS）须由 Activity 发起：[requestGuide] 只发出请求，
 * AppRoot 收集 [requests] 并用权限启动器弹出系统授权框。
 */
object NotificationAccess {

    /**
     * With no replay and one extra buffer slot, tryEmit never suspends; while no collector is
     * subscribed the event is simply dropped, and with a collector at most one event waits.
     */
    private val _requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** 授权请求事件，由 AppRoot 收集。 */
    val requests: SharedFlow<Unit> = _requests.asSharedFlow()

    /** 应用的通知是否处于开启状态（Android 13+ 未授权时同样为 false）。 */
    fun enabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** 是否还需要申请运行时通知权限（Android 13+ 且尚未授予）。 */
    fun needsRuntimePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    /** 请求弹出系统通知授权框。 */
    fun requestGuide() {
        // tryEmit returns false when the slot is full, so several taps before the collector runs
        // collapse into one request; the result is ignored.
        _requests.tryEmit(Unit)
    }

    /** 打开本应用的系统通知设置，让用户手动开启通知。 */
    fun openSettings(context: Context) {
        openAppNotificationSettings(context)
    }

    /** 打开本应用的通知设置页；系统不支持时退回应用详情页。 */
    fun openAppNotificationSettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity, for
        // example an application context.
        val notificationSettings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(notificationSettings)
        } catch (e: ActivityNotFoundException) {
            // The fallback opens the app details page through a package URI; runCatching swallows
            // any failure there, so this method does not throw on a missing settings activity.
            val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(details) }
        }
    }
}
