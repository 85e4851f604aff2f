package cn.prilavik.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitForText(text: String) = compose.waitForText(text)

    @Test
    fun aLoggedOutStartShowsTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            compose.onNodeWithText("立即注册").assertExists()
        }
    }

    @Test
    fun aStoredSessionStartsOnTheMainTabsAndTheBottomBarSwitchesTabs() {
        // Logging in before launch is what sends the start to the main tabs instead of the login
        // screen.
        Peer("Tabby").logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("通讯录")
            compose.onNodeWithText("通讯录").performClick()
            waitForText("新的朋友")
            compose.onNodeWithText("我的").performClick()
            // This passes only if the 我的 tab shows the logged-in account's own nickname.
            waitForText("Tabby")
        }
    }

    @Test
    fun aUserLinkOpensThatUsersProfile() {
        // Linda is registered but never logged in. The link carries her id while the app's session
        // belongs to Viewer.
        val other = Peer("Linda")
        Peer("Viewer").logInApp()
        // setClass makes the intent explicit for ActivityScenario, while the data URI is what the
        // activity has to route to a profile.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("prilavik://user/${other.id}"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            waitForText("Linda")
        }
    }
}
