/*
 * Compose helpers show a user's membership level and pretty-number status as a colored nickname, a
 * badge row, a small role tag and an avatar-border modifier. The name and badge functions take a
 * vipLevel and a pretty flag, and treat a level of zero or below as no membership. Alias
 * parameters let callers use other spellings, and local vals shadow them so the rest of each
 * function reads one resolved value. The avatar-border functions return the modifier they receive.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.nicknameNormal
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.vipNicknameColor

/**
 * 统一的"会员/靓号"视觉组件。
 *
 * 规则：pretty 优先于会员；只有 vipLevel>0 才显示会员；默认单行。
 */

/** 昵称文字：靓号用 prettyPurple / 会员按等级分色；都不是则用 fallback。 */
@Composable
fun PremiumName(
    name: String = "",
    vipLevel: Int = 0,
    pretty: Boolean = false,
    modifier: Modifier = Modifier,
    fallback: Color = nicknameNormal,
    fontSize: TextUnit = 15.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
    // Other spellings used by callers: the name as text, vipLevel as isVip / activeVipLevel,
    // pretty as prettyId / isPrettyId, and fallback as color / textColor.
    text: String? = null,
    isVip: Int? = null,
    activeVipLevel: Int? = null,
    prettyId: Boolean? = null,
    isPrettyId: Boolean? = null,
    color: Color? = null,
    textColor: Color? = null,
) {
    // These locals shadow the parameters of the same name, so a non-null alias always overrides
    // the canonical argument: text = "a" with name = "b" shows "a".
    val text = text ?: name
    // isVip is checked before activeVipLevel. For example, isVip = 0 with activeVipLevel = 2
    // resolves to 0, so the name gets no VIP color.
    val vipLevel = isVip ?: activeVipLevel ?: vipLevel
    val pretty = prettyId ?: isPrettyId ?: pretty
    val fallback = color ?: textColor ?: fallback
    // Branch order sets precedence: pretty = true with vipLevel = 3 still gives prettyPurple, and
    // only levels above 0 reach vipNicknameColor.
    val color = when {
        pretty -> prettyPurple
        vipLevel > 0 -> vipNicknameColor(vipLevel)
        else -> fallback
    }
    Text(text, modifier = modifier, textAlign = textAlign, overflow = overflow, maxLines = maxLines,
        style = TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight))
}

/**
 * 角标：会员 VIP 角标 + 靓号角标。
 * 会员在左边，靓号在右边；两者都有时中间留 3dp 间隔。
 */
@Composable
fun PremiumBadges(vipLevel: Int, pretty: Boolean, modifier: Modifier = Modifier, prettyNumber: String = "", orangeId: String = "") {
    // orangeId is the same number under another name; prettyNumber wins when both are given.
    val prettyNumber = prettyNumber.ifBlank { orangeId }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (vipLevel > 0) VipBadge(vipLevel)
        if (pretty) {
            // The 3dp gap appears only when a VIP badge precedes the pretty badge, so a lone
            // pretty badge sits at the row's start.
            if (vipLevel > 0) Spacer(Modifier.width(3.dp))
            // The number can still be blank here if both prettyNumber and orangeId were blank.
            PrettyBadge(prettyNumber)
        }
    }
}

/** 角色标签：圆角底色上的单行粗体小字。 */
@Composable
fun RoleBadge(text: String, contentColor: Color, containerColor: Color, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // it insets the text inside the fill.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(containerColor)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        // No overflow is set, so text longer than one line is cut off rather than ellipsized.
        Text(text, color = contentColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** 头像外圈修饰：目前不加任何边框，原样返回。 */
fun Modifier.premiumAvatarBorder(
    vipLevel: Int = 0,
    pretty: Boolean = false,
    shape: Shape,
    ringWidth: Dp = 2.5.dp,
    glow: Boolean = false,
    level: Int? = null,
    prettyId: Boolean? = null,
): Modifier {
    // Every styling argument, including level and prettyId, is ignored, so the caller's receiver
    // comes back unchanged.
    return this
}

/** 同 [Modifier.premiumAvatarBorder]，修饰符作为第一个参数传入。 */
fun premiumAvatarBorder(
    modifier: Modifier,
    vipLevel: Int,
    pretty: Boolean,
    shape: Shape,
    ringWidth: Dp = 2.5.dp,
    glow: Boolean = false,
): Modifier = modifier.premiumAvatarBorder(vipLevel, pretty, shape, ringWidth, glow)
