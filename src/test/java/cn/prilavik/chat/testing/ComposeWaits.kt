package cn.prilavik.chat.testing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/** Waits until some node shows [text] (a substring); on a time-out, prints the texts on screen before failing. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val texts = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
        println("Waiting for \"$text\"; the screen shows: $texts")
        throw e
    }
}
