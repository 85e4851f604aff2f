/*
 * Creates the app's three notification channels and builds or posts the notifications for the
 * background connection, new chat messages and incoming calls, all of which open MainActivity.
 * createChannel should run before anything is posted, because on Android 8 and later a
 * notification on a channel that doesn't exist is not shown. Message notifications are keyed per
 * conversation through messageNotificationId, so a newer message in the same conversation replaces
 * the older one, and cancelMessage removes it. Incoming calls share the single
 * CALL_NOTIFICATION_ID slot. Posting and cancelling swallow any exception, and both show methods
 * return silently when notification permission is missing on Android 13 and later.
 */
package cn.prilavik.chat.notify

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.R
import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Message

object Notifier {

    /**
     * Android keeps a channel's importance, sound and vibration as they were when it was first
     * created, so changes to those settings in createChannel only take effect under a new id.
     */
    const val CHANNEL_MESSAGES = "prilavik_messages_v3"
    const val CHANNEL_SERVICE = "prilavik_message_service"
    const val CHANNEL_CALLS = "prilavik_calls_v1"

    const val SERVICE_NOTIFICATION_ID = 1001
    const val CALL_NOTIFICATION_ID = 2001

    /**
     * These ids are deleted on every createChannel call on Android 8 and later, and any exception
     * from a deletion is ignored.
     */
    private val LEGACY_CHANNEL_MESSAGES = listOf("prilavik_messages", "prilavik_messages_v2")

    const val EXTRA_CONVERSATION_ID = "conversation_id"
    const val EXTRA_CALL_ID = "call_id"

    /**
     * Maps a non-negative conversation id into 1_000_000..1_999_999, above the service and call
     * ids. For example, 1_234_567 gives 1_234_567, while 2_000_005 gives 1_000_005, the same slot
     * as conversation 5. The result is also used as the PendingIntent request code.
     */
    fun messageNotificationId(convId: Long): Int =
        1_000_000 + (convId % 1_000_000).toInt()

    /**
     * Registering a channel whose id already exists only updates its name and description, so this
     * can run on every start. Below Android 8 it does nothing, and the priority, sound and
     * vibration set on each builder apply instead.
     */
    fun createChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MESSAGES,
                    "新消息",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "收到好友或群聊消息时提醒"
                    enableVibration(true)
                    // The pattern waits 0 ms, vibrates 240, pauses 160 and vibrates 240.
                    // showMessage repeats it on the builder for devices that have no channels.
                    vibrationPattern = longArrayOf(0, 240, 160, 240)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_SERVICE,
                    "橘子聊消息服务",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "保持消息连接，及时接收聊天消息"
                    setShowBadge(false)
                    enableVibration(false)
                    enableLights(false)
                    // A null sound with null attributes keeps the connection channel silent.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                },
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_CALLS,
                    "语音与视频通话",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "有人给你打语音或视频电话时提醒"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
            LEGACY_CHANNEL_MESSAGES.forEach { id ->
                runCatching { nm.deleteNotificationChannel(id) }
            }
        }
    }

    /**
     * Builds an ongoing, low-priority notification for CHANNEL_SERVICE. It is returned rather than
     * posted, so the caller decides how it is shown. Its intent has request code 0 and no extras,
     * so a tap only brings MainActivity forward.
     */
    fun buildServiceNotification(context: Context): android.app.Notification {
        val open = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking
            // a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val piOpen = PendingIntent.getActivity(
            context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle("橘子聊正在运行")
            .setContentText("保持连接，及时接收新消息")
            .setContentIntent(piOpen)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()
    }

    fun showMessage(context: Context, conversation: Conversation?, message: Message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // When conversation is null, the message's own conversation id is used, so the
        // notification id and the tap target still match.
        val convId = conversation?.id ?: message.conversationId
        // Group chats always show the group title, or a generic group label when it is blank.
        // Otherwise the sender's name wins, then the conversation title, then a generic label.
        val title = when {
            conversation?.isGroup() == true -> conversation.title.ifBlank { "群聊" }
            message.senderName.isNotBlank() -> message.senderName
            else -> conversation?.title?.ifBlank { "新消息" } ?: "新消息"
        }
        // Cards show their preview, images and stickers show a bracketed placeholder, and voice
        // messages show a placeholder. The chosen text is cut to its first 80 characters.
        val body = when {
            message.isCard() -> message.preview
            message.type == "image" -> if (message.isSticker() || message.content.trim() == "[表情]") "[表情]" else "[图片]"
            message.type == "voice" -> "[语音]"
            else -> message.content
        }.take(80)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CONVERSATION_ID, convId)
        }
        // Using the per-conversation id as the request code keeps each conversation's
        // PendingIntent separate. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // conversation notifies again.
        val pi = PendingIntent.getActivity(
            context,
            messageNotificationId(convId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setColor(0xFFFF8A1E.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            // 锁屏/息屏时也尽量弹出声音与横幅
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(longArrayOf(0, 240, 160, 240))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setWhen(message.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis())
            .setContentIntent(pi)
        // When the keyguard is locked or the screen is not interactive, the same tap intent is
        // added as a full-screen intent, so the message can surface over the lock screen.
        if (isScreenLocked(context)) {
            builder.setFullScreenIntent(pi, true)
        }
        runCatching {
            NotificationManagerCompat.from(context).notify(messageNotificationId(convId), builder.build())
        }
    }

    fun cancelMessage(context: Context, convId: Long) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(messageNotificationId(convId))
        }
    }

    /**
     * Posts a persistent, alert-once call notification in the single call slot, so a second call
     * replaces the first. Because it is ongoing and not auto-cancelled, it stays until
     * cancelIncomingCall removes it.
     */
    fun showIncomingCall(
        context: Context,
        call: Call,
        peerName: String,
        peerAvatar: String,
        isVideo: Boolean,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val title = peerName.ifBlank { "来电" }
        val body = if (isVideo) "视频通话" else "语音通话"
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            // A tap or the full-screen launch hands MainActivity the call id under EXTRA_CALL_ID.
            putExtra(EXTRA_CALL_ID, call.id)
        }
        val pi = PendingIntent.getActivity(
            context, CALL_NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Unlike message notifications, the full-screen intent is always requested here, whether
        // or not the screen is locked.
        val builder = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setColor(0xFFFF8A1E.toInt())
            .setContentTitle(title)
            .setContentText("邀请你$body")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
        runCatching {
            NotificationManagerCompat.from(context).notify(CALL_NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Cancels the one shared call slot, so it clears whichever call was posted last.
     */
    fun cancelIncomingCall(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID)
        }
    }

    /**
     * Returns true when the keyguard is locked, or otherwise when the screen is not interactive. A
     * missing KeyguardManager or PowerManager counts as not locked for that check.
     */
    private fun isScreenLocked(context: Context): Boolean {
        val km = context.getSystemService(KeyguardManager::class.java)
        if (km?.isKeyguardLocked == true) return true
        val pm = context.getSystemService(PowerManager::class.java)
        return pm != null && !pm.isInteractive
    }
}
