/*
 * Draws one blacklist row for a User: avatar and styled name on the left, the orange ID when there
 * is one, and an outlined button that calls onUnblock. The row holds no state of its own, so the
 * caller decides what unblocking does and when the row goes away.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/** 黑名单一行：头像、昵称、橘子号，右侧"解除"按钮。 */
@Composable
internal fun BlacklistItem(user: User, onUnblock: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(cardWhite)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(url = user.avatar, name = user.displayName, size = 44.dp, cornerRadius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            PremiumName(
                name = user.displayName,
                vipLevel = user.activeVipLevel,
                pretty = user.prettyId,
                fallback = textMain,
                fontSize = 15.sp,
            )
            // The ID line is left out for a blank orangeId, and the name alone is then centred
            // vertically in the row.
            if (user.orangeId.isNotBlank()) {
                Text("橘子号 ${user.orangeId}", color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // clip and border use the same pill-shaped RoundedCornerShape(50), and clip comes before
        // clickable so the ripple stays inside the pill; the border is orange at 60% alpha.
        Box(
            Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, orange.copy(alpha = 0.6f), RoundedCornerShape(50))
                .clickable(onClick = onUnblock)
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text("解除", color = orange, fontSize = 13.sp)
        }
    }
}
