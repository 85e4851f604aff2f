/*
 * Two centered, muted text rows for the foot of the Discover list, a fixed tip line and a fixed
 * version label, both spanning the full width in small type.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.TextSecondary

/**
 * The tip line and the version footer at the end of the Discover list.
 */
@Composable
internal fun DiscoverTipCard() {
    // Alpha 0.8 softens the secondary colour, and the 18dp top padding separates the tip from the
    // rows above it.
    Text(
        text = "发现更多有趣的人和事",
        color = TextSecondary.copy(0.8f),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
    )
}

/**
 * This one takes the caller's modifier. fillMaxWidth and padding are chained after it, so whatever
 * the caller passes is applied first.
 */
@Composable
internal fun VersionFooter(modifier: Modifier = Modifier) {
    // The version is a literal string, so it must be edited by hand on each release. Alpha 0.7
    // draws it fainter than the tip's 0.8.
    Text(
        "橘子聊 v3.1.3",
        color = TextSecondary.copy(0.7f),
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
        modifier = modifier.fillMaxWidth().padding(top = 8.dp, bottom = 22.dp)
    )
}
