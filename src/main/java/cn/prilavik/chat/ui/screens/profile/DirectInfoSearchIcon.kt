/*
 * Draws a search icon at a fixed 18 dp in the secondary text colour; with a null content
 * description it carries no accessibility label of its own.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.textSecondary

@Composable
internal fun DirectInfoSearchIcon() {
    // Any label for screen readers must come from the element that contains it.
    Icon(
        Icons.Filled.Search,
        null,
        Modifier.size(18.dp),
        tint = textSecondary
    )
}
