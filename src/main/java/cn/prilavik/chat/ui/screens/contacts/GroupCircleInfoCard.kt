package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.GroupPrettyBadge
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.groupPrettyPurple
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/** 进群申请页顶部的群卡片：圆形头像、群名（靓号紫色 + 徽章）、成员数。 */
@Composable
internal fun GroupCircleInfoCard(name: String, prettyId: String, avatar: String, memberCount: Int) {
    Column(
        Modifier.fillMaxWidth().padding(14.dp).clip(RoundedCornerShape(18.dp)).background(cardWhite).padding(vertical = 22.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(url = avatar, name = name, size = 72.dp, isGroup = true, cornerRadius = 36.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            name.ifBlank { "群聊" },
            color = if (prettyId.isNotBlank()) groupPrettyPurple else textMain,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        if (prettyId.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            GroupPrettyBadge(prettyId)
        }
        Spacer(Modifier.height(6.dp))
        Text(if (memberCount > 0) "$memberCount 位成员" else "群成员", color = textSecondary, fontSize = 12.sp)
    }
}
