/*
 * Adds one selectable row per friend to a lazy list for picking members. The caller owns
 * selection: the selected id set decides each checkbox. Every tap, on the row or on the checkbox,
 * only reports the friend through onToggle. So a check changes only after the caller updates the
 * set.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/**
 * 成员选择列表的 item 渲染：勾选框 + 昵称/橘子号 + 头像。
 */
internal fun LazyListScope.memberPickerItems(
    friends: List<Friend>,
    selected: Set<Long>,
    onToggle: (Friend) -> Unit,
) {
    items(friends) { f ->
        val isOn = selected.contains(f.user.id)
        // Remembered per onToggle and friend, so a recomposition with the same inputs reuses this
        // lambda instead of building a new one.
        val onTap = remember(onToggle, f) { { onToggle(f) } }

        // 整行可点击 toggle + Checkbox 视觉反馈
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .clickable(onClick = onTap)
                .padding(end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new checked value is ignored and the friend is just toggled, so both tap targets
            // act the same.
            val onCheckedChange = remember(onToggle, f) { { _: Boolean -> onToggle(f) } }
            Checkbox(
                checked = isOn,
                onCheckedChange = onCheckedChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = orange,
                    uncheckedColor = textSecondary,
                ),
            )
            // weight(1f) gives the text column the space left between checkbox and avatar, and
            // maxLines keeps each text to one line.
            Column(
                Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
            ) {
                Text(
                    f.displayName,
                    fontSize = 15.sp,
                    color = textMain,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "橘子号 ${f.user.orangeId}",
                    fontSize = 11.sp,
                    color = textSecondary,
                    maxLines = 1,
                )
            }
            Avatar(f.user.avatar, f.displayName, 36.dp, cornerRadius = 10.dp)
        }
        // Emitted after the row in the same item, so every friend, the last included, ends with
        // its own indented divider.
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp),
            color = divider,
            thickness = 0.5.dp,
        )
    }
}
