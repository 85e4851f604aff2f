/*
 * Drives the app's chat repository against the test server with two accounts. Otto sends and reads
 * through his own ApiClient, while Mia's side runs through the logged-in app container. pair()
 * sets up the friendship and direct conversation each test needs. The tests then check backward
 * paging into the local cache, that a server copy replaces a pending row with the same clientId,
 * and that Otto's read reaches appState.peerReads. idleUntil turns the main looper because the
 * awaited state may change through work posted to it.
 */
package cn.prilavik.chat.data

import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.ReadReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.testing.Peer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The chat cache over the stand-in server: paging, the merge of pending and sent messages, read pointers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ChatRepositoryTest {
    /**
     * The result is the triple (Mia, Otto, conversation id), with the conversation opened by Otto
     * after the friendship exists.
     */
    private fun pair(): Triple<Peer, Peer, Long> {
        val me = Peer("Mia")
        val other = Peer("Otto")
        other.befriend(me)
        val conv = runBlocking { other.api.call { other.api.service.directConversation(DirectReq(me.id)) } }.conversation!!.id
        return Triple(me, other, conv)
    }

    @Test
    fun pagesGoBackwardsAndLandInTheCache() = runBlocking {
        val (me, other, conv) = pair()
        // Each message gets its own clientId. The assertions below assume server ids rise in send
        // order.
        repeat(35) { i ->
            other.api.call { other.api.service.sendMessage(conv, SendMessageReq(type = "text", content = "m$i", clientId = "o-$i")) }.message
        }
        val chat = me.logInApp().container.chat
        val newest = chat.fetchMessages(conv, null)
        // hasMore must be true, so the newest page alone does not cover all 35 messages.
        assertTrue(newest.hasMore)
        assertEquals("m34", newest.messages.maxByOrNull { it.id }!!.content)
        // The smallest id of the first page is the cursor, and the older page must lie wholly
        // below it.
        val older = chat.fetchMessages(conv, newest.messages.minOf { it.id })
        assertTrue(older.messages.all { it.id < newest.messages.minOf { n -> n.id } })
        // Only text rows are counted, so other message types in the conversation do not affect the
        // total of 35.
        assertEquals(35, (newest.messages + older.messages).count { it.type == "text" })
        val cached = chat.messagesFlow(conv).first().filter { it.type == "text" }
        // After both fetches, the cache must hold m0 through m34 oldest first.
        assertEquals((0 until 35).map { "m$it" }, cached.map { it.content })
    }

    @Test
    fun aSentMessageReplacesItsPendingRow() = runBlocking {
        val (me, _, conv) = pair()
        val chat = me.logInApp().container.chat
        // No server id is set on this SENDING row; after the merge, the single row must carry one.
        val pending = Message(localKey = "c:k-1", conversationId = conv, senderId = me.id, content = "hello",
            clientId = "k-1", createdAt = System.currentTimeMillis(), status = SendStatus.SENDING)
        chat.saveLocal(pending)
        // sendMessage returns the server's copy with clientId k-1. saveServer must fold it into
        // the pending row rather than add a second one.
        chat.saveServer(chat.sendMessage(conv, "text", "hello", clientId = "k-1"))
        val rows = chat.messagesFlow(conv).first().filter { it.content == "hello" }
        assertEquals(1, rows.size)
        assertEquals(SendStatus.SENT, rows.single().status)
        assertTrue(rows.single().id > 0)
    }

    @Test
    fun thePeersReadPointerReachesTheReceipts() = runBlocking {
        val (me, other, conv) = pair()
        val app = me.logInApp()
        val sent = app.container.chat.sendMessage(conv, "text", "read me", clientId = "r-1")
        // The socket must be up before Otto reads, or there is no live connection to carry the
        // read to the app.
        idleUntil { app.container.appState.wsConnected.value }
        other.api.callUnit { other.api.service.markRead(conv, ReadReq(sent.id)) }
        // A conversation with no entry yet counts as 0, meaning nothing read.
        idleUntil { (app.container.appState.peerReads.value[conv] ?: 0L) >= sent.id }
        assertEquals(sent.id, app.container.appState.peerReads.value[conv])
    }

    /**
     * Polls for up to 10 s, turning the main looper every 50 ms. It returns silently on a
     * time-out, leaving the following assertion to report the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}
