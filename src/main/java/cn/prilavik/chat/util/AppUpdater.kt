/*
 * Runs an in-app update: it resolves a download URL, queues it with the system DownloadManager
 * into the app's external Downloads files directory, and returns an id that the UI polls through
 * queryProgress. Once the download finishes, the APK is found by its version-derived name, or else
 * copied from the DownloadManager's content URI into cacheDir/updates. It can then be staged into
 * cacheDir and handed to the package installer through a FileProvider URI. Callers must pass the
 * same version name to every method that takes one, because the file name comes from it. On API
 * 26+, callers should check canInstallPackages and call requestInstallPermission before launching
 * the installer.
 */
package cn.prilavik.chat.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * 应用内更新辅助。
 *
 * - 以 [DownloadManager] 后台下载安装包，可查询进度；
 * - 可用 [Intent.ACTION_VIEW] 在浏览器中打开下载地址作为兜底；
 * - 下载成功后以 [FileProvider.getUriForFile] + MIME `application/vnd.android.package-archive`
 *   拉起系统包安装器；
 * - 未授权安装未知应用时可跳转 `ACTION_MANAGE_UNKNOWN_APP_SOURCES` 授权页；
 * - 各环节异常时记录日志，并返回 null / false 交由调用方处理。
 */
object AppUpdater {

    private const val TAG = "AppUpdater"

    /** 内置兜底下载地址。 */
    const val FALLBACK_URL = "https://updates.example/download/app-latest.apk"

    private const val APK_MIME = "application/vnd.android.package-archive"

    /** 解析下载地址：为空白时回退内置兜底地址。 */
    fun resolveUrl(url: String): String {
        // A blank or whitespace-only URL such as "  " becomes FALLBACK_URL. Otherwise the URL is
        // used with surrounding spaces removed.
        val trimmed = url.trim()
        return if (trimmed.isBlank()) FALLBACK_URL else trimmed
    }

    /** 下载安装包文件名：按版本名衍生（如 prilavik-v1.3.1.apk），非安全字符替换为下划线。 */
    fun fileName(versionName: String): String {
        // The version name "1.3 beta/2" becomes "1.3_beta_2", giving "prilavik-1.3_beta_2.apk".
        // Only a blank input falls back to "latest"; a name made only of unsafe characters turns
        // into underscores instead.
        val clean = versionName.trim().replace(Regex("[^0-9A-Za-z._-]"), "_").ifBlank { "latest" }
        return "prilavik-$clean.apk"
    }

    /** API < 26 免未知来源权限；26+ 需用户授权安装未知应用。 */
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** 跳转系统“安装未知应用”授权页。 */
    fun requestInstallPermission(context: Context) {
        // Below API 26 this settings page does not exist, and canInstallPackages already returns
        // true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            // The "package:" URI opens the page for this app only. FLAG_ACTIVITY_NEW_TASK lets the
            // call work from a non-Activity context.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure { Log.w(TAG, "打开安装未知应用授权页失败", it) }
    }

    /**
     * 使用 [DownloadManager] 启动后台下载，返回下载 id；入队失败返回 null。
     * 文件存于应用外部 files/Download 目录。
     */
    fun startDownload(context: Context, url: String, versionName: String): Long? = runCatching {
        // This creates the destination directory before the request points into it. If external
        // storage is unavailable, the null result is skipped.
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.mkdirs()
        // Building the request happens inside runCatching, so a URL DownloadManager rejects, such
        // as a non-http(s) scheme, makes the method return null instead of throwing.
        val request = DownloadManager.Request(Uri.parse(resolveUrl(url)))
            .setTitle("橘子聊 $versionName")
            .setDescription("正在下载新版本…")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName(versionName))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }.onFailure { Log.w(TAG, "下载入队失败", it) }.getOrNull()

    /** 从系统下载管理器移除指定下载任务。 */
    fun removeDownload(context: Context, id: Long) {
        // DownloadManager.remove also stops a running download and deletes its partial or finished
        // file.
        runCatching {
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)?.remove(id)
        }.onFailure { Log.w(TAG, "清理旧下载失败", it) }
    }

    /**
     * 下载进度快照（供 UI 轮询展示）。[running] 进行中、[success] 已完成可安装、[failureMessage] 非空代表失败（含原因）。
     * [downloadedBytes]/[totalBytes] 为原始字节；[percent] 仅在 totalBytes>0 时有意义。
     */
    data class Progress(
        val running: Boolean,
        val success: Boolean,
        val percent: Int,
        val downloadedBytes: Long = 0,
        val totalBytes: Long = 0,
        val failureMessage: String? = null,
    )

    /** 查询下载进度／结果；下载任务不存在时按失败处理。 */
    fun queryProgress(context: Context, id: Long): Progress {
        /**
         * Each early return reports a failure message, so the UI stops polling and can offer the
         * browser fallback.
         */
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return Progress(false, false, 0, failureMessage = "系统下载服务不可用，请改用浏览器下载")
        val cursor = runCatching { dm.query(DownloadManager.Query().setFilterById(id)) }
            .getOrNull() ?: return Progress(false, false, 0, failureMessage = "查询下载状态失败，请重试")
        cursor.use {
            // An empty cursor means the id is unknown, for example after removeDownload.
            if (!it.moveToFirst()) return Progress(false, false, 0, failureMessage = "下载任务已不存在，请重试")
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val soFar = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                .coerceAtLeast(0)
            // The total is -1 until the server size is known, so pct stays 0 until then.
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // The product is computed in Long to avoid Int overflow. For example, 5,242,880 of
            // 10,485,760 bytes gives 524,288,000 / 10,485,760 = 50.
            val pct = if (total > 0) ((soFar * 100) / total).toInt().coerceIn(0, 100) else 0
            return when (status) {
                // A successful download always reports 100 percent, whatever the byte counts say.
                DownloadManager.STATUS_SUCCESSFUL ->
                    Progress(false, true, 100, soFar, total)
                DownloadManager.STATUS_FAILED -> {
                    val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    // The last percentage is kept so the UI can show how far the download got
                    // before it failed.
                    Progress(false, false, pct, soFar, total, failureMessage = failureMessage(reason))
                }
                else -> Progress(true, false, pct, soFar, total) // PENDING / RUNNING / PAUSED
            }
        }
    }

    /** 把 DownloadManager 失败原因码译成用户可读中文。 */
    private fun failureMessage(reason: Int): String = when (reason) {
        // Any reason code not listed here, including HTTP status codes, gets the generic network
        // message.
        DownloadManager.ERROR_CANNOT_RESUME -> "下载中断且无法续传，请重试"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "网络中断导致下载失败，请重试"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足，请清理后重试"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "下载地址重定向异常，请改用浏览器下载"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "下载地址返回异常，请改用浏览器下载"
        DownloadManager.ERROR_FILE_ERROR -> "安装包写入失败，请重试"
        else -> "下载失败，请检查网络后重试"
    }

    /** 返回已下载且非空的安装包文件，不存在时返回 null。 */
    fun downloadedApk(context: Context, versionName: String): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        // A zero-length file counts as missing, so a leftover empty file is never installed.
        return File(dir, fileName(versionName)).takeIf { it.isFile && it.length() > 0 }
    }

    /** 删除已下载的安装包。 */
    fun clearDownloadedApk(context: Context, versionName: String) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        // Only exceptions are logged. A false return from delete, such as when the file is already
        // gone, is ignored.
        runCatching { File(dir, fileName(versionName)).delete() }
            .onFailure { Log.w(TAG, "清理旧安装包失败", it) }
    }

    /**
     * 取出下载好的安装包文件（下载完成后用于安装）。
     * 优先按固定文件名在下载目录中查找；找不到时通过系统 DownloadManager 取得下载产物的 Uri，
     * 把其内容拷到 cacheDir/updates 下再返回；失败或文件为空时返回 null。
     */
    fun findDownloadedApk(context: Context, id: Long, versionName: String): File? {
        // The file DownloadManager wrote under the fixed name is used first, so no copy is needed.
        downloadedApk(context, versionName)?.let { return it }
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return null
        // getUriForDownloadedFile gives null while the download is incomplete or has failed, so
        // this returns null.
        val uri = runCatching { dm.getUriForDownloadedFile(id) }.getOrNull() ?: return null
        return runCatching {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, fileName(versionName))
            // The copy overwrites any earlier file of the same name. If openInputStream yields
            // null, the whole function returns null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            } ?: return null
            out.takeIf { it.length() > 0 }
        }.onFailure { Log.w(TAG, "读取下载文件失败", it) }.getOrNull()
    }

    /**
     * 把 APK 复制到内部路径 cacheDir/updates，返回新文件。
     * 若源文件已在 cacheDir 下则原样返回；复制失败返回 null。
     */
    fun stageApk(context: Context, apk: File): File? {
        // The trailing separator stops a sibling directory whose name starts with the cache
        // directory's name from passing the prefix check.
        val internalRoot = context.cacheDir.absolutePath + File.separator
        if (apk.absolutePath.startsWith(internalRoot)) return apk
        return runCatching {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The source file name is kept, and any staged file with that name is overwritten.
            val out = File(dir, apk.name)
            apk.inputStream().use { input -> out.outputStream().use { input.copyTo(it) } }
            out
        }.onFailure { Log.w(TAG, "暂存安装包失败", it) }.getOrNull()
    }

    /**
     * 调起系统包安装器安装指定 APK 文件（FileProvider content:// + FLAG_GRANT_READ_URI_PERMISSION）。
     * 成功唤起返回 true，否则返回 false。
     */
    fun launchInstallerFor(context: Context, apk: File): Boolean {
        // The authority must match a provider declared as packageName plus ".fileprovider", and
        // the file must lie under a path it exposes. Otherwise getUriForFile throws and this
        // returns false.
        val uri = runCatching {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        }.getOrNull() ?: return false
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // Without the read grant, the installer cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            // If no activity handles the intent, startActivity throws and the method returns
            // false.
            context.startActivity(install)
            true
        }.onFailure { Log.w(TAG, "调起系统安装器失败", it) }.getOrDefault(false)
    }

    /** 浏览器兜底：用浏览器打开下载地址，成功返回 true。 */
    fun openInBrowser(context: Context, url: String): Boolean {
        // Like startDownload, this uses resolveUrl, so a blank URL opens the fallback address.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(resolveUrl(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(view)
            true
        }.onFailure { Log.w(TAG, "打开下载地址失败", it) }.getOrDefault(false)
    }
}
