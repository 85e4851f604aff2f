package cn.prilavik.chat.ui.screens.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/**
 * A phone screen no wider than 320dp: with a wider window, Robolectric never idles while a dialog holds a
 * text field (robolectric/robolectric#8460), and the payment and password dialogs hold one.
 */
const val PHONE = "w320dp-h891dp-xxhdpi"

val store get() = TestServer.server.store

/** Logs the app in as [peer], launches it, opens the Me tab and runs [block]. */
fun ComposeTestRule.onMeTab(peer: Peer, block: (ActivityScenario<MainActivity>) -> Unit) {
    peer.logInApp()
    ActivityScenario.launch(MainActivity::class.java).use {
        waitForText("我的")
        onAllNodesWithText("我的")[0].performClick()
        waitForText("橘子币钱包")
        block(it)
    }
}

/** Waits until [text] shows, scrolling the screen's lists and columns towards it. */
fun ComposeTestRule.show(text: String, matcher: SemanticsMatcher = hasText(text, substring = true)) {
    try {
        waitUntil(10_000) {
            if (onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return@waitUntil true
            val scrollers = onAllNodes(hasScrollToNodeAction())
            scrollers.fetchSemanticsNodes().indices.forEach { i -> runCatching { scrollers[i].performScrollToNode(matcher) } }
            false
        }
    } catch (e: Throwable) {
        waitForText(text, 1)
    }
}

/** Shows and clicks the last drawn clickable node with [text]: in a dialog that is the dialog's. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val m = hasText(text, substring = substring)
    show(text, m)
    val nodes = onAllNodes(m).fetchSemanticsNodes()
    val i = nodes.indexOfLast { SemanticsActions.OnClick in it.config }.takeIf { it >= 0 } ?: (nodes.size - 1)
    click(onAllNodes(m)[i])
}

/** Clicks through the node's click action (so a snackbar over it or a scroll offset does not matter). */
fun ComposeTestRule.click(node: SemanticsNodeInteraction) {
    if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
    else node.performClick()
    waitForIdle()
}

/** Waits until [condition] holds; on a time-out prints what the screen shows. */
fun ComposeTestRule.until(condition: () -> Boolean) {
    try { waitUntil(10_000, condition) } catch (e: Throwable) { waitForText("(condition)", 1) }
}

/** Clicks the node described as [desc] (an icon inside a clickable). */
fun ComposeTestRule.tapDesc(desc: String) {
    waitUntil(10_000) { onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
    click(onAllNodesWithContentDescription(desc)[0])
}

/** Types [value] into the text field labelled or holding [label]; without one, into the only (or last) field. */
fun ComposeTestRule.type(value: String, label: String? = null) {
    val m = if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true)
    show(label ?: "", m)
    onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement(value)
    waitForIdle()
}

/** Answers the next picker the activity started with a small real PNG image. */
fun ComposeTestRule.answerPickerWithImage(scenario: ActivityScenario<MainActivity>) {
    val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "pick-${System.nanoTime()}.png")
    ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
    waitForIdle()
    scenario.onActivity { a ->
        val shadow = shadowOf(a)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    waitForIdle()
}

/** This peer's direct conversation with [other] gets [text] from this peer; returns the message id. */
fun Peer.say(other: Peer, text: String): Long = kotlinx.coroutines.runBlocking {
    val conv = api.call { api.service.directConversation(cn.prilavik.chat.data.api.DirectReq(other.id)) }.conversation!!.id
    api.call { api.service.sendMessage(conv, cn.prilavik.chat.data.api.SendMessageReq("text", text, clientId = java.util.UUID.randomUUID().toString())) }.message!!.id
}
