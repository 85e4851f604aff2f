package cn.prilavik.chat.data

import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** ApiClient's session rules through the app's container: refresh on an expired token, loss of a revoked one, ban. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ApiClientSessionTest {
    private val store get() = TestServer.server.store

    /** Runs [block] off the main thread while the main looper keeps turning (the session's callbacks post to it). */
    private fun <T> offMain(block: suspend () -> T): Result<T> {
        val future = CompletableFuture.supplyAsync { runCatching { runBlocking { block() } } }
        while (!future.isDone) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return future.get()
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() {
        val me = Peer("Rita")
        val container = me.logInApp().container
        val before = container.session.token
        store.expireTokens(me.id)
        assertEquals(me.id, offMain { container.auth.me() }.getOrThrow().id)
        assertNotEquals(before, container.session.token)
        assertTrue(container.session.token.isNotBlank())
    }

    @Test
    fun aRevokedSessionIsClearedWithItsNotice() {
        val me = Peer("Ray")
        val container = me.logInApp().container
        store.revokeTokens(me.id)
        val error = offMain { container.auth.me() }.exceptionOrNull()
        assertEquals("UNAUTHORIZED", (error as ApiException).code)
        assertEquals("", container.session.token)
        assertNotNull(container.session.expireMessage.value)
    }

    @Test
    fun aBanMarksTheSessionBannedAndKeepsItsToken() {
        val me = Peer("Bea")
        val container = me.logInApp().container
        store.ban(me.id, "spam")
        offMain { container.auth.me() }
        assertTrue(container.session.user?.isBanned == true)
        assertTrue(container.session.token.isNotBlank())
    }
}
