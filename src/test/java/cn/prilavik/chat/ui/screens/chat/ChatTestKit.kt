package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.ReadReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import stubserver.Store
import java.util.UUID

val store: Store get() = TestServer.server.store

/** Two befriended peers: the first is the one the app logs in as. */
fun pair(a: String, b: String): Pair<Peer, Peer> = Peer(a).let { x -> Peer(b).also { x.befriend(it) }.let { x to it } }

/** The direct conversation's id between this peer and [other]. */
fun Peer.directWith(other: Peer): Long = runBlocking {
    api.call { api.service.directConversation(DirectReq(other.id)) }.conversation!!.id
}

/** A group owned by this peer with [members] (befriended first); returns (groupId, conversationId). */
fun Peer.groupWith(name: String, vararg members: Peer): Pair<Long, Long> = runBlocking {
    members.forEach { befriend(it) }
    val d = api.call { api.service.createGroup(CreateGroupReq(name, members.map { it.id })) }
    d.group!!.id to d.conversation!!.id
}

/** Sends [text] into [conv] as this peer and returns the message id. */
fun Peer.say(conv: Long, text: String, replyTo: Long? = null): Long = runBlocking {
    api.call { api.service.sendMessage(conv, SendMessageReq("text", text, clientId = UUID.randomUUID().toString(), replyToMessageId = replyTo)) }
        .message!!.id
}

fun Peer.read(conv: Long, upTo: Long = Long.MAX_VALUE) = runBlocking {
    api.callUnit { api.service.markRead(conv, ReadReq(upTo)) }
}

fun Store.lastMessage(conv: Long): stubserver.Message? = synchronized(this) { conversations[conv]?.messages?.lastOrNull() }
fun Store.lastText(conv: Long): String? = lastMessage(conv)?.content

/** Logs the app in as [me], launches it and opens the chat titled [title] from the home list. */
fun ComposeTestRule.openChat(me: Peer, title: String, firstText: String? = null): ActivityScenario<MainActivity> {
    me.logInApp()
    val s = ActivityScenario.launch(MainActivity::class.java)
    see(title)
    onNodeWithText(title).performClick()
    if (firstText != null) see(firstText) else waitForIdle()
    return s
}

fun ComposeTestRule.type(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    see("发送")
}

fun ComposeTestRule.typeAndSend(text: String) {
    type(text)
    onNodeWithText("发送").performClick()
}

fun ComposeTestRule.longPress(text: String): SemanticsNodeInteraction =
    onNodeWithText(text).performTouchInput { longClick() }

/** Long-presses the bubble showing [text] and picks [action] from the toolbar. */
fun ComposeTestRule.toolbar(text: String, action: String) {
    see(text)
    longPress(text)
    see(action)
    onNodeWithText(action).performClick()
}

/**
 * Runs [block] with the stand-in server's answers held back. Effects run unconfined in tests, so a dialog's list is
 * stored from OkHttp's thread, and arriving while the dialog is first composed it can go unseen: open such dialogs here.
 */
fun <T> holdingAnswers(block: () -> T): T = synchronized(store, block)

/** Waits (20 s) until some node shows [text] (a substring), running the main looper between checks. */
fun ComposeTestRule.see(text: String) = until { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits (20 s) until some node shows exactly [text]. */
fun ComposeTestRule.seeExact(text: String) = until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [cond] holds (20 s: the first test of a JVM runs cold), letting the paused main looper run between checks. */
fun ComposeTestRule.until(cond: () -> Boolean) {
    try {
        waitUntil(20_000) { waitForIdle(); cond() }
    } catch (e: Throwable) {
        runCatching { waitForText("(dump)", 1) } // prints the screen
        throw e
    }
}
