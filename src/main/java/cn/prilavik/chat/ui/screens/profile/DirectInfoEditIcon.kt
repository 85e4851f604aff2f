/*
 * Draws an edit icon at a fixed 18 dp in the secondary text colour; the null content description
 * means screen readers skip it.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.textSecondary

// Edit 图标
@Composable
internal fun DirectInfoEditIcon() {
    // Uses 18 dp, one step smaller than the chat and person icons, matching the share, search and
    // delete icons.
    Icon(
        Icons.Filled.Edit,
        null,
        Modifier.size(18.dp),
        tint = textSecondary
    )
}
