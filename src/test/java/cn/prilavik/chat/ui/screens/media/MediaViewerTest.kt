/*
 * Opens the image viewer, the media viewer and the video player on media that one Peer uploaded
 * and shared with another. Helpers upload bytes through the API and send them as direct messages,
 * or post them in a moment. The gallery test puts its own MediaStore provider in place, so a save
 * can be checked row by row and byte by byte. Waits run the paused main looper so snackbars and
 * players advance. Video bytes never decode, so the player tests check its error and retry path.
 */
package cn.prilavik.chat.ui.screens.media

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.MomentCreateReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The image viewer, the media viewer and the video player, opened from what a Peer shared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MediaViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun press(description: String) {
        // Waits until a node with the description exists, then clicks the first match.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }
    /** Waits for [text], letting the paused main clock run (snackbars and players wait on it). */
    private fun waitFor(text: String) {
        compose.waitUntil(10_000) {
            // Moves the main clock 50 ms per poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun Peer.upload(name: String, type: String, bytes: ByteArray): String = runBlocking {
        // Sends the bytes as a multipart part named file with the given media type.
        val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))
        // The server returns a path; the server root (apiBase before /api) is prefixed to make a
        // full URL.
        api.call { api.service.upload(part) }.url!!
    }.let { TestServer.server.apiBase.substringBefore("/api") + it }

    private fun Peer.send(to: Peer, type: String, url: String) = runBlocking {
        // Messages go into the existing direct conversation between the two users, taken from the
        // store.
        val conv = TestServer.server.store.directConversation(id, to.id)!!.id
        // nanoTime keeps the clientId different for every message sent.
        api.call { api.service.sendMessage(conv, SendMessageReq(type = type, mediaUrl = url, clientId = "c" + System.nanoTime())) }
    }

    /** Puts the stand-in gallery in place; the first picture saved to it lands in its [Gallery.written]. */
    private fun ActivityScenario<MainActivity>.gallery(): Gallery {
        // Registered under MediaStore.AUTHORITY, so the app's inserts into the media store reach
        // this provider.
        val gallery = Robolectric.buildContentProvider(Gallery::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
        onActivity {
            // Id 1 is the URI the first insert returns, so the first saved picture's bytes go into
            // written.
            shadowOf(it.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery.written)
        }
        return gallery
    }

    private fun pinch(zoomIn: Boolean) = compose.onRoot().performTouchInput {
        val near = listOf(center - Offset(40f, 0f), center + Offset(40f, 0f))
        val far = listOf(center - Offset(300f, 0f), center + Offset(300f, 0f))
        // Zooming in spreads two fingers from ±40 px around the centre to ±300 px; zooming out
        // runs the same path in reverse.
        val (from, to) = if (zoomIn) near to far else far to near
        pinch(from[0], to[0], from[1], to[1])
    }

    @Test
    fun theImageViewerPagesAndAPinchZoomTurnsASwipeIntoAPan() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        // Two uploaded images become one moment, so the viewer has two pages.
        val images = listOf(bob.upload("a.png", "image/png", PNG), bob.upload("b.png", "image/png", PNG))
        runBlocking { bob.api.call { bob.api.service.createMoment(MomentCreateReq("两张照片", images)) } }
        alice.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("发现")
            click("发现")
            compose.waitForText("朋友圈")
            click("朋友圈")
            compose.waitForText("两张照片")
            press("动态图片")
            compose.waitForText("1/2")
            compose.onRoot().performTouchInput { swipeLeft() }
            // A swipe left at normal zoom turns to the next page.
            waitFor("2/2")

            pinch(zoomIn = true)
            compose.onRoot().performTouchInput { swipeRight() }   // pans the zoomed picture
            waitFor("2/2")
            pinch(zoomIn = false)
            compose.onRoot().performTouchInput { swipeRight() }
            // Back at normal zoom, a swipe right turns to the previous page again.
            waitFor("1/2")
            press("返回")
            compose.waitForText("两张照片")
        }
    }

    @Test
    fun theMediaViewerPagesFromAnImageToAVideoAndSavesThePictureToTheGallery() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        bob.send(alice, "image", bob.upload("a.png", "image/png", PNG))
        // 32 zero bytes, which no player can decode.
        bob.send(alice, "video", bob.upload("v.mp4", "video/mp4", ByteArray(32)))
        alice.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val gallery = scenario.gallery()
            compose.waitForText("Bob")
            click("Bob")
            press("图片")
            compose.waitForText("1/2")
            press("保存")
            waitFor("图片已保存到相册")
            // The save inserts exactly one row.
            val saved = gallery.rows.single()
            assertEquals("image/png" to "Pictures/Juzi", saved.getAsString("mime_type") to saved.getAsString("relative_path"))
            // The row is later updated with is_pending 0, which marks the file finished.
            assertEquals(0, saved.getAsInteger("is_pending"))
            assertArrayEquals(PNG, gallery.written.toByteArray())

            compose.onRoot().performTouchInput { swipeLeft() }
            waitFor("2/2")
            waitFor("视频播放失败，请稍后重试")   // the player stands in the page; nothing decodes here
        }
    }

    @Test
    fun theVideoPlayerReportsAnUndecodableVideoRetriesAndTurnsToLandscape() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        bob.send(alice, "video", bob.upload("v.mp4", "video/mp4", ByteArray(32)))
        alice.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Bob")
            click("Bob")
            press("播放视频")
            waitFor("视频播放失败，请稍后重试")
            click("重试")
            // A retry loads the same undecodable video and fails again.
            waitFor("视频播放失败，请稍后重试")

            press("横屏")
            // Tapping 横屏 requests sensor landscape.
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
            press("竖屏")
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
            press("返回")
            compose.waitForText("Bob")
            // Leaving the player returns the orientation to unspecified.
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }
        }
    }

    /** The system's media store, as far as a save to the gallery uses it: rows and their files. */
    class Gallery : ContentProvider() {
        /**
         * Inserted rows in order; the row at index n − 1 has id n.
         */
        val rows = mutableListOf<ContentValues>()
        /** What was written for the first row (the test's JVM can't close a real file descriptor of Android's). */
        val written = ByteArrayOutputStream()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Keeps a copy of the values, so later changes by the caller do not reach the row.
            rows += ContentValues(values)
            // The returned id is the new row count, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Merges the values into the row for that id, turning the 1-based id into a 0-based
            // index.
            rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
            return 1
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun onAndroid9ASaveAsksForTheStoragePermissionFirst() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        bob.send(alice, "image", bob.upload("a.png", "image/png", PNG))
        alice.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val gallery = scenario.gallery()
            compose.waitForText("Bob")
            click("Bob")
            press("图片")
            // Only the tap runs as on Android 9 (this machine has Android 15 alone): it asks for the permission,
            // and a refusal saves nothing (a grant goes on to the save of the test above).
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
            // SDK_INT is 28 only for the tap; finally sets 35 again even if the press throws.
            try { press("保存") } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission
                // On SDK 28 the save asks only for WRITE_EXTERNAL_STORAGE.
                assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
                // Answers the request as denied.
                it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            waitFor("请允许存储权限后再保存")
            // With the permission refused, nothing is inserted into the gallery.
            assertEquals(0, gallery.rows.size)
        }
    }

    /**
     * PNG is decoded with flags 0 and checked byte for byte against what the gallery received.
     */
    private companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0,
        )
    }
}
