/*
 * Draws a person icon at a fixed 19 dp in the secondary text colour, with a null content
 * description, which marks it as decorative for accessibility.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.textSecondary

// Person 图标
@Composable
internal fun DirectInfoPersonIcon() {
    // The size comes from the modifier rather than from the parent, so this icon keeps 19 dp
    // wherever it is placed.
    Icon(
        Icons.Filled.Person,
        null,
        Modifier.size(19.dp),
        tint = textSecondary
    )
}
