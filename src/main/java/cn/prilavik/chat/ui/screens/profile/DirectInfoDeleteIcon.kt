/*
 * Draws an outlined delete icon at a fixed 18 dp in the secondary text colour, with no content
 * description so accessibility services treat it as decorative.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.textSecondary

// DeleteOutline 图标
@Composable
internal fun DirectInfoDeleteIcon() {
    // It uses the neutral tint, not danger, so it looks different from the report and remove
    // icons.
    Icon(
        Icons.Filled.DeleteOutline,
        null,
        Modifier.size(18.dp),
        tint = textSecondary
    )
}
