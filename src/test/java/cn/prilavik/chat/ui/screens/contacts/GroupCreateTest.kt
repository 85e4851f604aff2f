/*
 * Robolectric test that creates a group chat from the Contacts tab's menu. Two friends are made
 * over the API before login. The test names the group, picks both friends and submits. After the
 * new chat opens and finishes loading, it checks on the server that the group has exactly the
 * owner and both friends.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GroupCreateTest {
    /**
     * The rule uses a StandardTestDispatcher for the Compose test clock, which needs the
     * experimental test API opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun createAGroupFromFriends() {
        val me = Peer("Owner")
        val a = Peer("Alice"); val b = Peer("Bob")
        // Only friends can be picked, so both friendships must exist before the picker opens.
        me.befriend(a); me.befriend(b)
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            compose.onNodeWithContentDescription("更多功能").performClick()
            compose.waitForText("发起群聊")
            compose.onNodeWithText("发起群聊").performClick()
            compose.waitForText("Alice")
            // Takes the first text field on the screen as the group-name field, so it depends on
            // that field coming first in the semantics tree.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Hikers") // 群名称
            compose.onNodeWithText("Alice").performClick()
            compose.onNodeWithText("Bob").performClick()
            // Adding the click-action condition leaves a single node for onNode, even if the same
            // text also shows elsewhere without a click action.
            compose.onNode(hasText("创建群聊") and hasClickAction()).performClick()
            compose.waitForText("Hikers")
            // The new group's chat opens; let it finish loading (leaving mid-load keeps the next test from idling).
            compose.waitForText("创建了群聊")
            val g = TestServer.server.store.groups.values.single { it.name == "Hikers" }
            // Comparing the member keys as a set checks that the creator is included and that no
            // one else was added.
            assertEquals(setOf(me.id, a.id, b.id), g.members.keys)
        }
    }
}
