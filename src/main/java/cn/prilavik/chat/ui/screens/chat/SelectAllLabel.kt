/*
 * Renders an orange 13sp text label whose wording depends on the captured allSelected flag: a
 * deselect-all text when true, a select-all text otherwise. Content is a RowScope extension, so it
 * can only be called inside a Row.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.orange

internal class SelectAllLabel(private val allSelected: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (allSelected) "取消全选" else "全选",
            color = orange,
            fontSize = 13.sp
        )
    }
}
