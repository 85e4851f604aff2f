/*
 * Lays out one comment row under a moment. The commenter's name and optional badges sit on the
 * left, capped at half the width, and the comment text fills the rest. It reads maxWidth from the
 * enclosing BoxWithConstraints, so it can only be called in that scope.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.theme.textMain

@Composable
internal fun BoxWithConstraintsScope.UserMomentCardContent(comment: MomentComment) {
    // With a 300.dp wide box this gives 150.dp, so the name plus badges never take more than half
    // the row.
    val maxW = maxWidth * 0.5f
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier.widthIn(max = maxW),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank display name falls back to a fixed placeholder. weight with fill = false
            // lets the name shrink to make room for badges without stretching when short.
            PremiumName(
                text = comment.user.displayName.ifBlank { "好友" },
                isVip = comment.user.activeVipLevel,
                isPrettyId = comment.user.prettyId,
                modifier = Modifier.weight(1f, fill = false),
                color = textMain,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // Badges show only for a VIP level above zero or a pretty id; an orange id alone shows
            // none.
            if (comment.user.activeVipLevel > 0 || comment.user.prettyId) {
                Spacer(Modifier.width(3.dp))
                CompactPremiumBadges(
                    isVip = comment.user.activeVipLevel,
                    isPrettyId = comment.user.prettyId,
                    isOrangeId = comment.user.orangeId
                )
            }
        }
        Spacer(Modifier.width(2.dp))
        Text(
            text = buildCommentContent(comment),
            modifier = Modifier.weight(1f),
            color = textMain,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}
