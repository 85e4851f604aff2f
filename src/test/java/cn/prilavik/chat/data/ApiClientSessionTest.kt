package cn.prilavik.chat.data

import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ApiClient's session rules through the app's container: refresh on an expired token, loss of a revoked one, ban. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ApiClientSessionTest {
    private val store get() = TestServer.server.store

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
        // The app's own calls after the log-in may meet the revoked token first: either way the call fails and the session goes.
        assertTrue(offMain { container.auth.me() }.exceptionOrNull() is ApiException)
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
