package cn.prilavik.chat.ui.screens.discover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.data.api.CommentCreateReq
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.SendMessageReq
import java.util.UUID
import cn.prilavik.chat.data.api.MomentCreateReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.util.QrUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The screen the tests of this area run on. Robolectric (issue 8460) never finishes laying out a Compose Dialog
 * that holds a text field once the screen is wider than 320dp, so the input dialogs here need 320dp.
 */
const val SCREEN = "w320dp-h891dp-xxhdpi"

val store get() = TestServer.server.store

/** A PNG of the QR code for [content], written to a file as a gallery image would be, and its Uri. */
fun qrImage(content: String): Uri {
    val file = File.createTempFile("pick", ".png", ApplicationProvider.getApplicationContext<Context>().cacheDir)
    file.outputStream().use { QrUtil.encode(content, 400).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Answers the picker the screen started last with [uri], as the system's photo picker does. */
fun ActivityScenario<MainActivity>.pick(uri: Uri) {
    onActivity { a ->
        val shadow = shadowOf(a)
        // The screen may have asked for a permission too (Robolectric records that as a started activity).
        val picker = generateSequence { shadow.nextStartedActivityForResult }.last { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/**
 * The compose rule of this area. Its coroutines run on a standard test dispatcher, so work resumed after an
 * IO or network call comes back to the main thread as on a device (the default, unconfined one would go on
 * on the IO thread, where Toast and other main-thread calls fail).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Logs the app in as [me], launches it and opens the bottom tab [tab]. */
fun ComposeTestRule.launchOn(me: Peer, tab: String, block: (ActivityScenario<MainActivity>) -> Unit) {
    me.logInApp()
    ActivityScenario.launch(MainActivity::class.java).use {
        waitForText(tab)
        tab(tab)
        block(it)
    }
}

/** Taps the bottom bar's tab [name], once the bar shows (a page may still be closing itself). */
fun ComposeTestRule.tab(name: String) {
    val tab = hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    waitUntil(10_000) { onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
    onNode(tab).performClick()
}

fun Peer.post(text: String): Long = runBlocking { api.call { api.service.createMoment(MomentCreateReq(text, emptyList())) }.moment!!.id }

fun Peer.comment(moment: Long, text: String): Long =
    runBlocking { api.call { api.service.commentMoment(moment, CommentCreateReq(text)) }.comment!!.id }

fun Peer.like(moment: Long) { runBlocking { api.call { api.service.toggleLike(moment) } } }

/** Waits until a node described as [desc] shows (e.g. an icon), printing the screen's texts on failure. */
fun ComposeTestRule.waitForDesc(desc: String) {
    try {
        waitUntil(10_000) { onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("Waiting for a node described as \"$desc\"")
        waitForText("\u0000", 1)
    }
}

/** Runs [read] on the stand-in's state under its lock. */
fun <T> server(read: stubserver.Store.() -> T): T = synchronized(store) { store.read() }

/** Sends [text] to [other] in their direct chat, as this peer. */
fun Peer.say(other: Peer, text: String) = runBlocking {
    val conv = api.call { api.service.directConversation(DirectReq(other.id)) }.conversation!!.id
    api.call { api.service.sendMessage(conv, SendMessageReq("text", text, clientId = UUID.randomUUID().toString())) }
}
