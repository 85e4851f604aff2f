/*
 * Draws a share icon at a fixed 18 dp in the secondary text colour, with no content description,
 * so accessibility services treat it as decorative.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.textSecondary

@Composable
internal fun DirectInfoShareIcon() {
    // Takes no parameters, so its tint and size can be changed only here.
    Icon(
        Icons.Filled.Share,
        null,
        Modifier.size(18.dp),
        tint = textSecondary
    )
}
