package cn.prilavik.chat.ui.screens.home

import android.os.Looper
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.PatchConversationReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubserver.ConvState

/** The direct conversation's id between this Peer and [other] (created on the server when missing). */
internal fun Peer.conversationWith(other: Peer): Long =
    runBlocking { api.call { api.service.directConversation(DirectReq(other.id)) }.conversation!!.id }

/** Sends [text] to [other] through this Peer's own api, as its own device would. */
internal fun Peer.say(other: Peer, text: String): Long {
    val id = conversationWith(other)
    runBlocking { api.call { api.service.sendMessage(id, SendMessageReq(type = "text", content = text, clientId = UUID.randomUUID().toString())) } }
    return id
}

/** Pins a conversation from this Peer's other device (the server tells no open app about it). */
internal fun Peer.pinElsewhere(conversationId: Long) {
    runBlocking { api.callUnit { api.service.patchConversation(conversationId, PatchConversationReq(pinned = true)) } }
}

/** This Peer's own state of a conversation on the server (pinned, muted, hidden, lastRead). */
internal fun Peer.serverState(conversationId: Long): ConvState =
    TestServer.server.store.let { s -> synchronized(s) { s.conversations[conversationId]!!.members[id]!!.copy() } }

/**
 * Runs the main looper until [condition] holds (10 s at most). Work on AppState's scope (Dispatchers.Main) only
 * runs when the looper is idled, which Compose's waitUntil does not do while the UI itself is idle.
 */
internal fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
