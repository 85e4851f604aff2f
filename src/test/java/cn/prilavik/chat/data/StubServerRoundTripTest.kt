/*
 * Checks the networking layer without the app: a plain Application, two ApiClients and a WsClient
 * for the second account. Both accounts register and become friends. Then B's socket opens and
 * must send a ready frame, after which A sends in the direct conversation and B's frames are
 * watched for the message. Frames pass from the socket's thread to the test through a blocking
 * queue.
 */
package cn.prilavik.chat.data

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.RegisterReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.data.ws.WsClient
import cn.prilavik.chat.testing.TestServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own ApiClient and WsClient against the stand-in server: register, befriend, send, receive live. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StubServerRoundTripTest {
    @Test
    fun aMessageSentByOneAccountReachesTheOtherOverTheWebSocket() = runBlocking {
        // Touching the server starts it and sets prilavik.api.base before any ApiClient is built.
        TestServer.server
        var tokenA = ""
        var tokenB = ""
        // Each lambda reads its var on every call, so assigning the token after registration
        // applies to all later calls.
        val a = ApiClient({ tokenA })
        val b = ApiClient({ tokenB })
        val authA = a.call { a.service.register(RegisterReq(password = "secret1", nickname = "Ann")) }
        val authB = b.call { b.service.register(RegisterReq(password = "secret2", nickname = "Ben")) }
        tokenA = authA.token!!
        tokenB = authB.token!!
        val idB = authB.user!!.id

        a.call { a.service.sendFriendRequest(FriendRequestReq(toUserId = idB, message = "hi")) }
        val incoming = b.call { b.service.friendRequests() }.incoming.orEmpty()
        assertEquals(1, incoming.size)
        // The request is accepted only if it is still pending. Either way, the friendship must
        // exist by the next line.
        if (incoming.first().status == "pending") b.call { b.service.acceptFriendRequest(incoming.first().id) }
        assertTrue(a.call { a.service.friends() }.friends.orEmpty().any { it.user?.id == idB })

        val frames = LinkedBlockingQueue<String>()
        // Every frame's text goes into the queue; the other two callbacks do nothing here.
        val ws = WsClient({ tokenB }, { frames.add(it) }, {}, {})
        ws.start()
        try {
            // Waiting for ready first means the message is sent only once B's socket is up.
            assertTrue("no ready frame", frames.poll(10, TimeUnit.SECONDS)?.contains("ready") == true)
            val conversation = a.call { a.service.directConversation(DirectReq(idB)) }.conversation!!
            a.call {
                a.service.sendMessage(conversation.id, SendMessageReq(type = "text", content = "hello Ben", clientId = "c-1"))
            }
            val deadline = System.currentTimeMillis() + 10_000
            var got: String? = null
            while (got == null && System.currentTimeMillis() < deadline) {
                // Polls in 500 ms slices until the deadline, skipping any frame that lacks either
                // the event name or the content.
                val frame = frames.poll(500, TimeUnit.MILLISECONDS) ?: continue
                if (frame.contains("message.new") && frame.contains("hello Ben")) got = frame
            }
            assertTrue("no message.new frame for B", got != null)
        } finally {
            // This runs even when an assertion fails, so the socket does not outlive the test.
            ws.stop()
        }
    }
}
