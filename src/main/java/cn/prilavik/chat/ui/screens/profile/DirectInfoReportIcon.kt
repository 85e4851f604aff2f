/*
 * Draws a report-problem icon at a fixed 18 dp, tinted with the danger colour rather than the
 * secondary text colour used by the neutral icons.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.ui.theme.danger

// ReportProblem 图标
@Composable
internal fun DirectInfoReportIcon() {
    // Shares the danger tint with the PersonRemove icon, which sets the destructive actions apart
    // visually.
    Icon(
        Icons.Filled.ReportProblem,
        null,
        Modifier.size(18.dp),
        tint = danger
    )
}
