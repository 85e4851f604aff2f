package cn.prilavik.chat.ui.screens.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.SendMessageReq
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Sending a picture from the album and opening it; playing a voice message; emoji and stickers (send, add, delete).
 * Not tested here: recording a voice message (Robolectric's MediaRecorder writes no file, so the app drops the
 * recording) and tapping a link or number in a text (Robolectric's text layout maps every tap to the line's end).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatMediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A 1×1 PNG file. */
    private fun png(): File = File.createTempFile("pic", ".png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
    }

    /** Answers the picker the app just started with [file]. */
    private fun ActivityScenario<MainActivity>.pick(file: File) = onActivity { a ->
        val shadow = shadowOf(a)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aPictureFromTheAlbumIsSentAndOpensInTheViewer() {
        val (me, bob) = pair("Ada", "Abe")
        val conv = bob.directWith(me)
        bob.say(conv, "pic please")
        compose.openChat(me, "Abe", "pic please").use { scenario ->
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithContentDescription("相册").performClick()
            scenario.pick(png())
            compose.until { store.lastMessage(conv)?.type == "image" }
            compose.until { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("图片").onLast().performClick()
            compose.until { compose.onAllNodesWithContentDescription("保存").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aVoiceMessagePlaysAndStopsOnTap() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val (me, bob) = pair("Val", "Vic")
        val conv = bob.directWith(me)
        runBlocking {
            bob.api.call { bob.api.service.sendMessage(conv, SendMessageReq("voice", mediaUrl = "${store.origin}/uploads/v.m4a", duration = 3, clientId = UUID.randomUUID().toString())) }
        }
        compose.openChat(me, "Vic", "3\"").use {
            compose.onNodeWithContentDescription("播放语音").performClick()
            compose.until { compose.onAllNodesWithContentDescription("停止播放").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("停止播放").performClick()
            compose.until { compose.onAllNodesWithContentDescription("播放语音").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun emojiAndStickersSendAddAndDelete() {
        val (me, bob) = pair("Eli", "Eve")
        val conv = bob.directWith(me)
        bob.say(conv, "smile")
        val png = png()
        compose.openChat(me, "Eve", "smile").use { scenario ->
            compose.onNodeWithContentDescription("表情").performClick()
            compose.onNodeWithText("😀").performClick()
            compose.onNodeWithText("发送").performClick()
            compose.until { store.lastText(conv) == "😀" }
            compose.onNodeWithText("收藏").performClick()
            compose.onNodeWithContentDescription("添加表情").performClick()
            scenario.pick(png)
            compose.until { synchronized(store) { store.stickers.values.count { it.userId == me.id } == 1 } }
            compose.until { compose.onAllNodesWithContentDescription("表情").fetchSemanticsNodes().size == 2 } // the toggle and the sticker
            compose.onAllNodesWithContentDescription("表情").onLast().performClick()
            compose.until { store.lastMessage(conv)!!.content.contains("\"sticker\":true") }
            compose.onAllNodesWithContentDescription("表情").onLast().performTouchInput { longClick() }
            compose.see("删除表情")
            compose.onNodeWithText("删除").performClick()
            compose.until { synchronized(store) { store.stickers.values.none { it.userId == me.id } } }
        }
    }
}
