/*
 * Draws the blacklist list header: a small secondary-colored note stating how many entries the
 * shared state holds, then an 8 dp gap.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import cn.prilavik.chat.ui.theme.textSecondary

internal class GroupBlacklistHeaderItem(
    private val entries: MutableState<List<GroupBlacklistEntry>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // entries must already hold a list, since a null value throws here. With 3 entries the
        // note reads 共 3 人, followed by the rule that blacklisted members leave the group and
        // cannot reapply.
        val s = "共 " + entries.value!!.size + " 人。被拉黑的成员会被移出群聊，且无法重新申请入群。"
        Text(s, Modifier.padding(horizontal = 2.dp, vertical = 4.dp), color = textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(8.dp))
    }
}
