/*
 * Drives an in-app update: it downloads an APK through AppUpdater, polls its progress, then hands
 * the finished file to the system installer, publishing every phase through one StateFlow of
 * UpdateState. Work runs in a process-wide scope on the main dispatcher, and blocking AppUpdater
 * calls hop to Dispatchers.IO. start and resume both launch into the shared job field, and both
 * end in poll or installOrReport. The download id and target version live in SharedPreferences so
 * resume can take over after a process restart. pendingInstall and pendingVersion are memory-only
 * and let start reinstall a fetched file without downloading again.
 */
package cn.prilavik.chat.data.state

import android.content.Context
import android.content.SharedPreferences
import cn.prilavik.chat.data.model.AppVersion
import cn.prilavik.chat.util.AppUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用内升级的「下载状态机」——单例、进程级。
 *
 * 下载、进度轮询、安装都跑在自有的 scope（Dispatchers.Main.immediate + SupervisorJob）里，
 * 不随调用方的协程取消；状态由 [state] 广播给观察者。
 *
 * 流程：
 *   1. 下载完 → 缺「安装未知应用」权限则 requestInstallPermission 并置 Failed 提示；
 *   2. 否则 stageApk 拷贝安装包 → launchInstallerFor 拉起安装器；
 *   3. 拉起失败 → Failed「改用浏览器下载」；拉起成功 → Installing，
 *      由 [onForeground] 在无活跃任务时拨回 Idle。
 *
 * 持久化：下载 id + 目标版本记在 SharedPreferences，进程重启后供 [resume] 接管；
 * 版本对不上就丢弃旧记录。
 */
object AppUpdateDownloader {

    private const val PREFS = "app_update_download"
    private const val KEY_ID = "download_id"
    private const val KEY_VERSION = "version_name"
    /**
     * Delay between progress queries while the download is still running; each tick costs one IO
     * query.
     */
    private const val POLL_INTERVAL_MS = 600L

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later start or resume
     * calls can still launch; Main.immediate keeps state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Set together with pendingVersion only after a download succeeds, and cleared on a fresh
     * download; lost when the process dies.
     */
    private var pendingInstall: File? = null
    private var pendingVersion: String = ""

    /** 当前下载任务；[start] 开新任务前取消上一个。 */
    private var job: Job? = null

    /**
     * 下载中或安装中视为忙碌；[start] 此时直接忽略，免同一版本起两份下载。
     * Installing 由 [onForeground] 在无活跃任务时拨回 Idle。
     */
    private fun busy(): Boolean =
        _state.value is UpdateState.Downloading || _state.value is UpdateState.Installing

    /**
     * 发起下载并拉起安装。调用方传进来的 [context] 会先抽 applicationContext——单例不能容纳
     * Activity 引用，避免 Activity 销毁后泄漏。
     */
    fun start(context: Context, version: AppVersion) {
        // Only Downloading and Installing block; Idle and Failed pass, so a retry after a failure
        // starts a new job.
        if (busy()) return
        val appCtx = context.applicationContext
        // 取消上一个任务（若有），免并行轮询同一下载互扰。
        job?.cancel()
        job = scope.launch {
            // 已下好同一版本且文件完好 → 直接安装；
            val staged = pendingInstall?.takeIf {
                // Reuse needs an exact version match plus a non-empty file, e.g. pending "2.1"
                // with request "2.1" and 5 MB on disk goes straight to install; a request for
                // "2.2" downloads anew.
                pendingVersion == version.versionName && it.isFile && it.length() > 0L
            }
            if (staged != null) {
                _state.value = UpdateState.Installing
                installOrReport(appCtx, staged)
            } else {
                // 否则全新发起下载。
                pendingInstall = null
                pendingVersion = version.versionName
                // Shows a zeroed dial at once, before the IO calls in beginDownload return.
                _state.value = UpdateState.Downloading(0, 0, 0)
                beginDownload(appCtx, version)
            }
        }
    }

    /**
     * 若持久化里记着一个下载，接管之：仍在跑则继续轮询，已成功则拉起安装，已失败则清记录并报错。
     * 仅在 Idle 且无活跃任务时生效。
     * [candidateVersion] 是当前检查到的新版本；与记录里的不一致则丢弃记录。
     */
    fun resume(context: Context, candidateVersion: String) {
        if (_state.value !is UpdateState.Idle) return
        if (job?.isActive == true) return
        // Returns early when no positive id is stored.
        val id = readDownloadId(context) ?: return
        val recordedVersion = prefs(context).getString(KEY_VERSION, "").orEmpty()
        if (recordedVersion != candidateVersion) {
            // Only the preference record is dropped here; the download task itself is left
            // untouched.
            forgetDownload(context)
            return
        }
        val appCtx = context.applicationContext
        job = scope.launch {
            // A single query decides which branch takes over; only the running branch keeps
            // polling.
            val progress = withContext(Dispatchers.IO) {
                AppUpdater.queryProgress(appCtx, id)
            }
            when {
                progress.success -> {
                    val file = withContext(Dispatchers.IO) {
                        AppUpdater.findDownloadedApk(appCtx, id, recordedVersion)
                    }
                    if (file != null) {
                        pendingInstall = file
                        pendingVersion = recordedVersion
                        _state.value = UpdateState.Installing
                        installOrReport(appCtx, file)
                    } else {
                        forgetDownload(appCtx)
                        fail("安装包已下载但读取失败，请重试")
                    }
                }
                progress.running -> {
                    _state.value = UpdateState.Downloading(
                        progress.percent, progress.downloadedBytes, progress.totalBytes,
                    )
                    poll(appCtx, id, recordedVersion)
                }
                else -> {
                    // 任务已终结但没成功：清记录并报错。
                    forgetDownload(appCtx)
                    fail(progress.failureMessage ?: "上次下载已中断，请重试")
                }
            }
        }
    }

    /**
     * 应用回到前台时调用。状态为 Installing 且没有活跃任务时拨回 Idle，隐藏进度表盘。
     */
    fun onForeground() {
        if (_state.value !is UpdateState.Installing) return
        if (job?.isActive == true) return
        _state.value = UpdateState.Idle
    }

    /** 清掉旧下载与旧 apk 后发起新下载，并轮询到落定。 */
    private suspend fun beginDownload(ctx: Context, info: AppVersion) {
        // 移除上次记录的下载任务，免同一版本起两份下载。
        readDownloadId(ctx)?.let { oldId ->
            withContext(Dispatchers.IO) { AppUpdater.removeDownload(ctx, oldId) }
            forgetDownload(ctx)
        }
        // 清掉本版本可能残留的旧 apk 文件。
        withContext(Dispatchers.IO) { AppUpdater.clearDownloadedApk(ctx, info.versionName) }
        val id = withContext(Dispatchers.IO) {
            AppUpdater.startDownload(ctx, info.downloadUrl, info.versionName)
        }
        // Nothing is recorded when AppUpdater returns no id, so resume has nothing to pick up.
        if (id == null) { fail("下载启动失败，请检查网络后重试"); return }
        // Stored before polling so a process death mid-download leaves a record for resume.
        rememberDownload(ctx, id, info.versionName)
        poll(ctx, id, info.versionName)
    }

    /** 轮询下载进度直到落定；成功则把包拿到手就拉起安装，失败则清记录并报错。 */
    private suspend fun poll(ctx: Context, id: Long, targetVersion: String) {
        // Leaves only through the returns in the success and failure branches, or through
        // cancellation at delay or withContext.
        while (true) {
            val p = withContext(Dispatchers.IO) { AppUpdater.queryProgress(ctx, id) }
            when {
                // running is tested before success, so a query reporting both keeps polling.
                p.running -> {
                    _state.value =
                        UpdateState.Downloading(p.percent, p.downloadedBytes, p.totalBytes)
                    // An example: a 60 MB file at 20% makes the dial read 20 until the next tick,
                    // 600 ms later.
                    delay(POLL_INTERVAL_MS)
                }
                p.success -> {
                    val file = withContext(Dispatchers.IO) {
                        AppUpdater.findDownloadedApk(ctx, id, targetVersion)
                    }
                    if (file != null) {
                        pendingInstall = file
                        pendingVersion = targetVersion
                        _state.value = UpdateState.Installing
                        installOrReport(ctx, file)
                    } else {
                        forgetDownload(ctx)
                        fail("安装包已下载但读取失败，请重试")
                    }
                    return
                }
                else -> {
                    forgetDownload(ctx)
                    fail(p.failureMessage ?: "下载失败，请检查网络后重试")
                    return
                }
            }
        }
    }

    /** 缺「安装未知应用」权限则引导授权并报错；否则拉起安装器（见 [AppUpdater.launchInstallerFor]）。 */
    private suspend fun installOrReport(ctx: Context, file: File) {
        // Callers set pendingInstall before getting here, so after the user grants the permission
        // and taps retry, start finds the file and skips the download.
        if (!AppUpdater.canInstallPackages(ctx)) {
            AppUpdater.requestInstallPermission(ctx)
            _state.value = UpdateState.Failed("需要允许「安装未知应用」才能完成更新，授权后点重试")
            return
        }
        // 先把安装包拷进暂存位置，再拉起安装器。
        val staged = withContext(Dispatchers.IO) { AppUpdater.stageApk(ctx, file) }
        if (staged == null) {
            _state.value = UpdateState.Failed("安装包写入失败，请重试或改用浏览器下载")
            return
        }
        // Called on the main dispatcher, not on IO; the returned flag only says whether the
        // installer could be launched.
        val launched = AppUpdater.launchInstallerFor(ctx, staged)
        if (launched) {
            // 包已交给安装器：清掉持久化的下载记录。
            // pendingInstall 保留，供 [start] 对同一版本直接重装。
            forgetDownload(ctx)
            _state.value = UpdateState.Installing
        } else {
            // The persisted record is kept on this path; only a successful launch clears it.
            _state.value = UpdateState.Failed("无法调起系统安装器，请改用浏览器下载")
        }
    }

    private fun fail(message: String) {
        _state.value = UpdateState.Failed(message)
    }

    // --- SharedPreferences：记住下载 id + 版本，供跨进程重启接管 ---
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readDownloadId(ctx: Context): Long? {
        val id = prefs(ctx).getLong(KEY_ID, -1L)
        // The -1 default marks an absent key; any id of zero or below is treated as no download.
        return if (id > 0L) id else null
    }

    private fun rememberDownload(ctx: Context, id: Long, versionName: String) {
        // apply writes asynchronously, so the id and version land in one edit but may reach disk
        // after this returns.
        prefs(ctx).edit().putLong(KEY_ID, id).putString(KEY_VERSION, versionName).apply()
    }

    private fun forgetDownload(ctx: Context) {
        // Both keys go in one edit so the id and version never disagree.
        prefs(ctx).edit().remove(KEY_ID).remove(KEY_VERSION).apply()
    }
}
