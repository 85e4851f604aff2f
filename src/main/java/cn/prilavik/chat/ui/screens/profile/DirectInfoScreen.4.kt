package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PremiumBadges
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.premiumAvatarBorder
import cn.prilavik.chat.ui.theme.IsDark
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.creamBorder
import cn.prilavik.chat.ui.theme.green
import cn.prilavik.chat.ui.theme.textSecondary

// Header card of the direct profile screen: a tinted, bordered, clickable box
// with the avatar, the name with VIP badges, the online status and the signature.
@Composable
private fun DirectProfileHeader(user: User, onClick: () -> Unit) {
    val cream = getDirectHeaderBrush()
    val borderColor = if (IsDark) creamBorder else Color(0xFFFFE4C8)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(cream)
            .border(0.8.dp, borderColor, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The 20dp shape passed to the border matches cornerRadius, so the 2.5dp outline lines
            // up with the avatar's clipped corners.
            Avatar(
                user.avatar,
                user.displayName,
                74.dp,
                premiumAvatarBorder(
                    Modifier.border(2.5.dp, cardWhite, RoundedCornerShape(20.dp)),
                    user.activeVipLevel,
                    user.prettyId,
                    RoundedCornerShape(20.dp),
                    2.5.dp,
                    false,
                ),
                cornerRadius = 20.dp,
            )
            Spacer(Modifier.width(13.dp))

            // Weight 1f gives the column only the width left after the avatar and spacer, so the
            // one-line name and signature truncate instead of pushing past the card.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                PremiumName(
                    user.displayName,
                    user.activeVipLevel,
                    user.prettyId,
                    Modifier.fillMaxWidth(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // The badge row and its spacer are both skipped for users with no VIP level and no
                // prettyId, leaving no empty gap.
                if (user.activeVipLevel > 0 || user.prettyId) {
                    Spacer(Modifier.height(4.dp))
                    PremiumBadges(user.activeVipLevel, user.prettyId, orangeId = user.orangeId)
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // When offline, the dot, label and trailing 7dp spacer are all dropped, so the
                    // ID text starts flush left.
                    if (user.online) {
                        Box(Modifier.size(6.dp).background(green, CircleShape))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "在线",
                            color = if (IsDark) Color(0xFF5FD37B) else Color(0xFF2E8B46),
                            fontSize = 10.5.sp,
                        )
                        Spacer(Modifier.width(7.dp))
                    }
                    Text(
                        "橘子号 ${user.orangeId}",
                        color = textSecondary,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                    )
                }
                // isNotBlank hides a whitespace-only signature as well as an empty one, together
                // with its spacer.
                if (user.signature.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        user.signature,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
