/*
 * Starts the process-wide setup and then only forwards activity start and stop events. The getter
 * on container calls AppContainer.get() on each access, so the init call in onCreate has to come
 * before anything reads it. The other five lifecycle callbacks are left empty.
 */
package cn.prilavik.chat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppUpdateDownloader
import cn.prilavik.chat.notify.Notifier

/**
 * 进程入口：创建唯一的 [AppContainer]，注册通知通道，并把 Activity 的前后台变化转给 AppState
 * （前台计数、回到前台重连 / 对账通话）与更新下载器。
 */
open class App : Application() {

    /** 进程内唯一的容器（由 onCreate 中的 AppContainer.init 创建）。 */
    val container: AppContainer get() = AppContainer.get()

    override fun onCreate() {
        super.onCreate()
        // This runs before the callbacks are registered, so every callback that reads container
        // finds it already initialized.
        AppContainer.init(this)
        // 通道须在任何通知（含前台服务通知）发出之前存在。
        Notifier.createChannel(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                container.appState.onActivityStarted()
                // This runs on every activity start, not only on the first one that brings the app
                // to the foreground.
                AppUpdateDownloader.onForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                container.appState.onActivityStopped()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
