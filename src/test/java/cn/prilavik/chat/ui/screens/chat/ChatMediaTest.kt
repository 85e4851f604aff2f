/*
 * Covers the media side of a chat. That means sending and opening an album picture and sending a
 * video, recording and playing voice messages, and sending, adding and deleting emoji and
 * stickers. It also checks what tapping a link, a phone number and a user's orange id does. Picker
 * results are fed in through Robolectric shadows with pick, which answers whatever activity the
 * app started for a result. Recording depends on FileWritingRecorder, and playback on a media info
 * provider set in the test. Each send is confirmed by the type or content of the conversation's
 * last message in the store.
 */
package cn.prilavik.chat.ui.screens.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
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
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.SendMessageReq
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Sending a picture from the album and opening it, and a video; playing a voice message; emoji and stickers (send, add, delete);
 * holding the bar to record a voice message; links and numbers in a text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatMediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A 1×1 PNG file. */
    private fun png(): File = File.createTempFile("pic", ".png").apply {
        // Every call creates a new temp file holding the decoded bytes, so tests do not share
        // files.
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
    }

    /** Answers the picker the app just started with [file]. */
    private fun ActivityScenario<MainActivity>.pick(file: File) = onActivity { a ->
        val shadow = shadowOf(a)
        // The picker must already have been started, since the intent of the last activity started
        // for a result is answered with RESULT_OK and the file's URI as data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aPictureFromTheAlbumIsSentAndOpensInTheViewerAndAVideoIsSent() {
        val (me, bob) = pair("Ada", "Abe")
        val conv = bob.directWith(me)
        bob.say(conv, "pic please")
        compose.openChat(me, "Abe", "pic please").use { scenario ->
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithContentDescription("相册").performClick()
            scenario.pick(png())
            // Waits for the store to record an image message before looking for it on screen.
            compose.until { store.lastMessage(conv)?.type == "image" }
            compose.until { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
            // onLast picks the newest picture node, which is the one just sent.
            compose.onAllNodesWithContentDescription("图片").onLast().performClick()
            // The viewer is recognised by its save button.
            compose.until { compose.onAllNodesWithContentDescription("保存").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithContentDescription("相册").performClick()
            // A 64-byte zeroed file with an .mp4 name; the check below shows that it goes out as a
            // video message.
            scenario.pick(File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64)) })
            compose.until { store.lastMessage(conv)?.type == "video" }
        }
    }

    /** Robolectric's recorder writes no file, and the app drops an empty recording: this one leaves some bytes. */
    @Implements(MediaRecorder::class)
    class FileWritingRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // The shadow's own stop runs first, and then 256 zero bytes are written to the path
            // the app chose, so the recording is not dropped as empty.
            super.stop()
            File(outputPath).writeBytes(ByteArray(256))
        }
    }

    @Test
    @Config(shadows = [FileWritingRecorder::class])
    fun holdingTheBarRecordsAndSendsAVoiceMessage() {
        val (me, bob) = pair("Rae", "Rex")
        val conv = bob.directWith(me)
        bob.say(conv, "talk to me")
        // Granting RECORD_AUDIO up front keeps a permission request from interrupting the hold.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.openChat(me, "Rex", "talk to me").use {
            compose.onNodeWithContentDescription("语音").performClick()
            // Only a down event is sent, so the bar stays held while the clock advances.
            compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
            compose.see("手指上滑，取消发送")
            compose.mainClock.advanceTimeBy(1_100) // under a second is too short to send
            // One second recorded out of a maximum of 60.
            compose.see("1\" / 60\"")
            // While held, the bar's label changes, so the release targets the new text.
            compose.onNodeWithText("松开 发送").performTouchInput { up() }
            compose.until { store.lastMessage(conv)?.type == "voice" }
        }
    }

    @Test
    fun aVoiceMessagePlaysAndStopsOnTap() {
        // Every source reports a 60-second duration and no preparation delay, so playback starts
        // at once and does not end during the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val (me, bob) = pair("Val", "Vic")
        val conv = bob.directWith(me)
        runBlocking {
            // Bob's voice message has a 3-second duration, which the chat shows as 3".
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap lands on the characters under it
    fun aLinkOpensAndANumberOffersToCallOrFindItsUser() {
        val (me, bob) = pair("Lia", "Leo")
        val conv = bob.directWith(me)
        bob.say(conv, "https://example.com/x")
        bob.say(conv, "13800138000")
        // Bob's own orange id is sent as plain text, to test the user lookup on tap.
        bob.say(conv, bob.user.orangeId!!)
        compose.openChat(me, "Leo", bob.user.orangeId).use { scenario ->
            compose.onNodeWithText("https://example.com/x").performClick()
            scenario.onActivity { a ->
                val sent = shadowOf(a).nextStartedActivity
                // Tapping the link must start a VIEW intent for exactly that URL.
                assertEquals(Intent.ACTION_VIEW to "https://example.com/x", sent.action to sent.dataString)
            }
            compose.onNodeWithText("13800138000").performClick()
            // Tapping the number offers options, and the call option starts a tel: intent.
            compose.onNodeWithText("呼叫").performClick()
            scenario.onActivity { a -> assertEquals("tel:13800138000", shadowOf(a).nextStartedActivity.dataString) }
            // Tapping the orange id finds Bob and opens his profile.
            compose.onNodeWithText(bob.user.orangeId!!).performClick()
            compose.see("发消息")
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
            // Picking an emoji puts it into the input, and the send button then sends it as text.
            compose.onNodeWithText("😀").performClick()
            compose.onNodeWithText("发送").performClick()
            compose.until { store.lastText(conv) == "😀" }
            // Switches the panel to the 收藏 tab, where the add-sticker button is.
            compose.onNodeWithText("收藏").performClick()
            compose.onNodeWithContentDescription("添加表情").performClick()
            scenario.pick(png)
            // Adding is asynchronous, so this waits until the store holds exactly one sticker of
            // mine.
            compose.until { synchronized(store) { store.stickers.values.count { it.userId == me.id } == 1 } }
            compose.until { compose.onAllNodesWithContentDescription("表情").fetchSemanticsNodes().size == 2 } // the toggle and the sticker
            // Tapping the sticker sends it as a message whose content carries "sticker":true.
            compose.onAllNodesWithContentDescription("表情").onLast().performClick()
            compose.until { store.lastMessage(conv)!!.content.contains("\"sticker\":true") }
            // A long click on the sticker opens the delete dialog.
            compose.onAllNodesWithContentDescription("表情").onLast().performTouchInput { longClick() }
            compose.see("删除表情")
            compose.onNodeWithText("删除").performClick()
            // Deletion removes every sticker of mine from the store.
            compose.until { synchronized(store) { store.stickers.values.none { it.userId == me.id } } }
        }
    }
}
