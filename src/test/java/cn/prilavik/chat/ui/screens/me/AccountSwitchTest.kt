package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.App
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Switching between the accounts this device has logged in with, removing one, adding another. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class AccountSwitchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun switchRemoveAndAddAccounts() {
        val first = Peer("Ann")
        val third = Peer("Cat")
        first.logInApp()
        third.logInApp()
        compose.onMeTab(Peer("Bob")) {
            compose.tap("切换账号")
            compose.tap("Ann")
            compose.until { ApplicationProvider.getApplicationContext<App>().container.session.currentUserId == first.id }
            // The panel closes once the switch has finished (the session changes before that).
            compose.until { compose.onAllNodes(hasText("添加账号")).fetchSemanticsNodes().isEmpty() }
            compose.show("橘子号 ${first.user.orangeId}")
            // Removing Cat forgets it on this device only: the account still stands on the server.
            compose.tap("切换账号")
            compose.waitForText("Cat")
            compose.click(compose.onNode(hasContentDescription("移除账号") and hasParent(hasText("Cat", substring = true))))
            compose.waitForText("将从本机列表移除")
            compose.tap("移除")
            compose.until { ApplicationProvider.getApplicationContext<App>().container.session.accounts().none { it.userId == third.id } }
            assertFalse(store.users[third.id]!!.deleted)
            compose.tap("添加账号")
            compose.waitForText("欢迎回来")
        }
    }
}
