/*
 * Checks the start-up update flow against a newer version announced in the in-process test
 * server's config. AppUpdateState and AppUpdateDownloader keep process-wide state. Their private
 * fields are reset by reflection before and after each test, and the server config is put back in
 * tearDown. Downloads go through a shadowed DownloadManager whose request the test completes or
 * fails by hand. Waits run the paused main looper so the app's polling advances.
 */
package cn.prilavik.chat.ui.screens.media

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.state.AppUpdateDownloader
import cn.prilavik.chat.data.state.AppUpdateState
import cn.prilavik.chat.data.state.UpdateState
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager

/** The update check on start against the server's version, its dialogs, the download and the install request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test server is reached statically, so edits to its config outlive the test unless
     * tearDown undoes them.
     */
    private val config get() = TestServer.server.store.config

    /** The check runs once a process and the downloader is process-wide: each test starts them anew, as a new process would. */
    private fun freshProcess() {
        // Looks up a private field by name and makes it accessible, so object state can be reset
        // without new API.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        // With checked false, the next launch runs the update check again.
        field(AppUpdateState, "checked").setBoolean(AppUpdateState, false)
        @Suppress("UNCHECKED_CAST") (field(AppUpdateState, "_candidate").get(AppUpdateState) as MutableStateFlow<Any?>).value = null
        @Suppress("UNCHECKED_CAST") (field(AppUpdateState, "_dismissed").get(AppUpdateState) as MutableStateFlow<Boolean>).value = false
        // Forgets any download from an earlier test.
        @Suppress("UNCHECKED_CAST") (field(AppUpdateDownloader, "_state").get(AppUpdateDownloader) as MutableStateFlow<UpdateState>).value = UpdateState.Idle
        // A leftover pendingInstall could otherwise be installed in a later test.
        field(AppUpdateDownloader, "pendingInstall").set(AppUpdateDownloader, null)
    }

    @Before fun setUp() {
        freshProcess()
        // Clears recorded requests, so requestCount starts at 0.
        ShadowDownloadManager.reset()
        config.latestVersionCode = 51
        config.latestVersionName = "1.1.0"
        config.latestVersionNotes = "修复了一些问题"
        // The APK URL is the server root plus an uploads path: everything in apiBase before /api,
        // with /uploads/prilavik-1.1.0.apk appended.
        config.downloadUrl = TestServer.server.apiBase.substringBefore("/api") + "/uploads/prilavik-1.1.0.apk"
    }

    @After fun tearDown() {
        config.latestVersionCode = 1
        config.latestVersionName = "1.0.0"
        // forceUpdate is reset here too, since only one test turns it on.
        config.forceUpdate = false
        freshProcess()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /** Waits for [text], letting the paused main clock run (the download is polled every 600 ms). */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the main clock 100 ms, so one 600 ms download poll passes in about six
        // polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The download's request, once the app (on an IO thread) has handed it to the system. */
    private fun request(downloads: ShadowDownloadManager): ShadowDownloadManager.ShadowRequest {
        // Checks ids 0 to 9 and takes the first request the shadow holds.
        fun find() = (0L..9L).firstNotNullOfOrNull { downloads.getRequest(it) }
        // The app enqueues from an IO thread, so the request appears some time after the click.
        compose.waitUntil(10_000) { find() != null }
        return shadowOf(find()!!)
    }

    @Test
    fun aNewerVersionOffersAnUpdateThatCanWait() {
        Peer("Ulla").logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("发现新版本")
            compose.waitForText("v1.1.0")
            compose.waitForText("修复了一些问题")
            click("稍后再说")
            // Dismissing closes the dialog, and the tabs behind it must still respond.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("发现新版本").fetchSemanticsNodes().isEmpty() }
            click("通讯录")
            compose.waitForText("新的朋友")
        }
    }

    @Test
    fun anUpdateIsDownloadedAndHandedToTheInstallerOnceInstallingIsAllowed() {
        Peer("Ulla").logInApp()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("发现新版本")
            click("立即更新")
            waitFor("正在下载新版本…")
            val request = request(downloads)
            // Only one download is enqueued for the update.
            assertEquals(1, downloads.requestCount)
            assertEquals(config.downloadUrl, request.uri.toString())

            // The system finishes the download into the app's Download folder.
            File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "prilavik-1.1.0.apk").writeBytes(ByteArray(64) { 1 })
            // Sizes and status tell the app's poll the download finished; the 64-byte file written
            // just above is what it finds under the expected name.
            request.totalSize = 64
            request.bytesSoFar = 64
            request.status = DownloadManager.STATUS_SUCCESSFUL
            // Install permission is not yet granted, so the app reports it and opens the
            // unknown-sources settings.
            waitFor("需要允许「安装未知应用」才能完成更新")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            // Grants install permission, then retries.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            click("重试")
            waitFor("安装中…")
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            // The APK is offered through the app's FileProvider as a content URI.
            assertTrue(install.data.toString().startsWith("content://cn.prilavik.chat.fileprovider/"))
            assertEquals(1, downloads.requestCount)   // installed from the same download
        }
    }

    @Test
    fun aForcedUpdateCoversTheAppAndCanBeDownloadedInTheBrowser() {
        // Set before launch, so the first check already sees a forced update.
        config.forceUpdate = true
        Peer("Ulla").logInApp()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("需要更新后才能继续使用")
            // A forced update offers no way to postpone.
            assertTrue(compose.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isEmpty())
            click("立即更新")
            waitFor("正在下载新版本…")
            // Failing the request drives the app to its download-failed state.
            request(downloads).status = DownloadManager.STATUS_FAILED
            waitFor("下载失败，请检查网络后重试")
            click("打开浏览器下载")
            val browse = shadowOf(app).nextStartedActivity
            // The fallback opens the same download URL in a browser with ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW to config.downloadUrl, browse.action to browse.dataString)
        }
    }
}
