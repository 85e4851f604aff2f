/*
 * Opens the Me tab as a new Peer and follows its card into the invite page.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Uses the narrow PHONE screen like the other Me-tab tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class MeTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theMeTabShowsTheUserAndItsCategoryPagesOpenFromTheCards() = compose.onMeTab(Peer("Mia")) {
        // The user's name shows on the tab.
        compose.waitForText("Mia")
        compose.tap("资产与商城")
        compose.waitForText("邀请好友")
        compose.tap("邀请好友")
        compose.waitForText("邀请码")
    }
}
