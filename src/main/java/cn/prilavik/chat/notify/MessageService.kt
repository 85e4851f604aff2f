/*
 * Keeps the process in the foreground with a persistent notification while a session is active.
 * The companion's start asks the system to launch the service, and both onCreate and each
 * onStartCommand call enterForeground, which posts the notification built by Notifier and promotes
 * the service. stop goes through stopService, which leads to onDestroy removing the notification.
 * If promotion throws, the service stops itself rather than running on as a plain background
 * service.
 */
package cn.prilavik.chat.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 前台消息服务：以常驻通知把进程保持在前台，使 AppState 持有的 WebSocket 在应用退到后台后
 * 仍保持连接、及时收到消息与来电。连接本身由 AppState 按登录态启停；本服务只负责保活。
 *
 * AppState.startSession 时 [start]，stopSession（登出 / 封禁）时 [stop]。
 * 被系统回收后 START_STICKY 重建进程，App.onCreate 重新建立容器，AppState 随已保存的登录态重连。
 */
class MessageService : Service() {

    override fun onCreate() {
        super.onCreate()
        enterForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService 之后须在时限内调用 startForeground；重复 start 时刷新通知即可。
        enterForeground()
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so a restart with a null intent behaves like any other start.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE takes the notification down together with the foreground state,
        // before the base class tears the service down.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun enterForeground() {
        // 通知通道由 App.onCreate 先行创建（Notifier.createChannel）。
        val notification = Notifier.buildServiceNotification(this)
        // Below Q the foreground type argument has no effect, so 0 (no specific type) is passed;
        // from Q on the service declares the data-sync type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(this, Notifier.SERVICE_NOTIFICATION_ID, notification, type)
        } catch (e: Exception) {
            // 后台限制（Android 12+）或缺少前台服务权限时无法进入前台：放弃保活，连接仍由 AppState 管理。
            Log.w(TAG, "startForeground failed", e)
            stopSelf()
        }
    }

    companion object {
        private const val TAG = "MessageService"

        /** 启动（或刷新）前台消息服务；应用在后台且系统不允许启动前台服务时静默忽略。 */
        fun start(context: Context) {
            val intent = Intent(context, MessageService::class.java)
            try {
                // startForegroundService obliges the started service to call startForeground
                // shortly after; failures such as a background-start restriction are only logged,
                // so callers get no exception.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.w(TAG, "start failed", e)
            }
        }

        /** 停止前台消息服务并移除常驻通知。 */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, MessageService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "stop failed", e)
            }
        }
    }
}
