/*
 * Draws the 18 dp block icon for the direct-chat settings row, tinted secondary when already
 * blocked and danger-colored otherwise.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.textSecondary

@Composable
internal fun DirectSettingsBlockIcon(blocked: Boolean) {
    Icon(
        Icons.Filled.Block,
        null,
        Modifier.size(18.dp),
        tint = if (blocked) textSecondary else danger,
    )
}
