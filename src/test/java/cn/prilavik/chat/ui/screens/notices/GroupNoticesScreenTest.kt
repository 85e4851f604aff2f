package cn.prilavik.chat.ui.screens.notices

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.JoinGroupReq
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Group notices and the join requests of the groups one manages, reached from Contacts → 群聊 → 群聊通知. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GroupNoticesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store = TestServer.server.store

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the [label] button on the same line as [name] (a card's rows are siblings in the semantics tree). */
    private fun clickBeside(name: String, label: String) {
        val y = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasText(label))
        val index = buttons.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        buttons[index].performClick()
    }

    @Test
    fun theOwnerApprovesAndRejectsJoinRequestsAndFiltersTheList() {
        val me = Peer("Olga")
        val group = runBlocking { me.api.call { me.api.service.createGroup(CreateGroupReq(name = "读书会", memberIds = emptyList())) } }.group!!
        val carol = Peer("Carol")
        val dave = Peer("Dave")
        for (p in listOf(carol, dave)) runBlocking { p.api.callUnit { p.api.service.requestJoinGroup(group.id, JoinGroupReq("想一起读书")) } }
        val app = me.logInApp()
        // The page's quiet reload on a resync could bring the notices back unread before its own read lands: open
        // it once the app is online and its two start-up resyncs (the session's and the socket's) are over.
        var lastResync = System.currentTimeMillis()
        var resyncs = 0
        val watch = CoroutineScope(Dispatchers.Default).launch {
            app.container.appState.events.collect { if (it is AppEvent.Resync) { resyncs++; lastResync = System.currentTimeMillis() } }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("读书会")
            compose.waitUntil(15_000) { compose.waitForIdle(); store.isOnline(me.id) && resyncs >= 2 && System.currentTimeMillis() - lastResync > 1_000 }
            watch.cancel()
            compose.onNodeWithText("通讯录").performClick()
            compose.onAllNodes(hasText("群聊"))[0].performClick()
            compose.onNodeWithText("群聊通知").performClick()
            compose.waitForText("想一起读书")
            compose.onNodeWithText("Carol 申请加入群聊「读书会」").assertExists()

            // Opening read the two notices: 已处理 shows them without the requests, 待处理 the requests without them.
            compose.onNodeWithText("已处理").performClick()
            compose.waitUntil(10_000) { !shown("想一起读书") && shown("Carol 申请加入群聊") }
            compose.onNodeWithText("待处理").performClick()
            compose.waitUntil(10_000) { shown("想一起读书") && !shown("Carol 申请加入群聊") }

            clickBeside("Carol", "同意")
            compose.waitForText("已同意入群")
            compose.waitUntil(10_000) { synchronized(store) { store.groups[group.id]!!.members.containsKey(carol.id) } }
            compose.waitUntil(10_000) { !shown("Carol") && !shown("已同意入群") }
            clickBeside("Dave", "拒绝")
            compose.waitUntil(10_000) { synchronized(store) { store.joinRequests.values.single { it.userId == dave.id }.status == "rejected" } }
            compose.waitForText("暂无群聊通知")
        }
    }
}
