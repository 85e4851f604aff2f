/*
 * Draws a person-remove icon at a fixed 18 dp, tinted with the danger colour; its null content
 * description leaves it unlabelled for accessibility.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.danger

// PersonRemove 图标
@Composable
internal fun DirectInfoRemoveFriendIcon() {
    // Together with ReportProblem, this is one of only two DirectInfo icons that use the danger
    // colour.
    Icon(
        Icons.Filled.PersonRemove,
        null,
        Modifier.size(18.dp),
        tint = danger
    )
}
