/*
 * Renders small membership and number badges for chat rows: a VIP image chosen by level, and
 * pill-shaped badges that show an icon, a number or a one-character label. The animated pieces,
 * the VIP image and BadgeCapsule, first ask badgeAnimationsEnabled whether motion is allowed. They
 * then read rememberBadgeMotion for two looping progress values: breath drives a slight scale
 * pulse, and sheen sweeps a white gradient band across the pill. When motion is off, neither the
 * pulse nor the sheen is applied. CompactPremiumBadges and MiniPremiumBadges put the VIP and
 * pretty badges in one row and draw nothing when neither applies.
 */
package cn.prilavik.chat.ui.components

import android.animation.ValueAnimator
import android.os.Build
import android.provider.Settings
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.R
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.PillBorder
import cn.prilavik.chat.ui.theme.PrettyLight
import cn.prilavik.chat.ui.theme.PrettyPurple
import cn.prilavik.chat.ui.theme.PrettySoft
import cn.prilavik.chat.ui.theme.TextSecondary

@Composable
fun VipBadge(level: Int, modifier: Modifier = Modifier, animate: Boolean = true) {
    // Levels of zero or below render nothing, so callers can pass any level without checking it
    // first.
    if (level <= 0) return
    VipBadgeImage(level = level, height = 17.dp, modifier = modifier, animate = animate)
}

@DrawableRes
private fun vipBadgeRes(level: Int): Int = when {
    level >= 4 -> R.drawable.badge_vip_lv4
    level == 3 -> R.drawable.badge_vip_lv3
    level == 2 -> R.drawable.badge_vip_lv2
    else -> R.drawable.badge_vip_lv1
}

@Composable
private fun VipBadgeImage(level: Int, height: Dp, modifier: Modifier = Modifier, animate: Boolean = true) {
    val animationsEnabled = badgeAnimationsEnabled(animate)
    val motion = rememberBadgeMotion(animationsEnabled)
    val asset = painterResource(vipBadgeRes(level))
    Image(
        painter = asset,
        contentDescription = "会员 ${vipLevelName(level)}",
        modifier = modifier
            .height(height)
            .graphicsLayer {
                if (animationsEnabled) {
                    // Maps breath from 0..1 to a scale of 0.985..1.0; for example, breath 0.5
                    // gives 0.9925. Because the scale is set in graphicsLayer, only the drawn size
                    // changes and the laid-out height stays fixed.
                    val pulse = 0.985f + motion.breath * 0.015f
                    scaleX = pulse
                    scaleY = pulse
                }
            },
        contentScale = ContentScale.Fit,
    )
}

private val prettyBadgeBg: Color
    @Composable get() = PrettySoft

private val prettyBadgeBorder: Color
    /**
     * The border is the light theme colour at 62% alpha, so it sits softly against the PrettySoft
     * fill.
     */
    @Composable get() = PrettyLight.copy(alpha = 0.62f)

// Animations run only when requested and the system animator scale and switch allow them.
@Composable
private fun badgeAnimationsEnabled(enabled: Boolean): Boolean {
    if (!enabled) return false
    val context = LocalContext.current
    // Keyed on the context, so the settings are read once per context, and a change made while the
    // badge stays composed is not picked up.
    return remember(context) {
        // Any exception from the settings lookup counts as the default scale of 1, so a failed
        // read leaves animations on.
        val scale = runCatching {
            Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1f)
        }.getOrDefault(1f)
        // ValueAnimator.areAnimatorsEnabled exists only from API 26 (O); older devices count as
        // enabled and rely on the scale check alone.
        val animatorsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
        // A duration scale of 0, which is animations switched off in system settings, disables all
        // badge motion.
        scale > 0f && animatorsEnabled
    }
}

@Composable
private fun rememberBadgeMotion(enabled: Boolean): BadgeMotion {
    // Returns fixed mid-point values without creating an infinite transition, so disabled badges
    // keep no animation running.
    if (!enabled) return BadgeMotion(0.5f, 0.5f)
    val transition = rememberInfiniteTransition(label = "badge-motion")
    // Sheen runs linearly from 0 to 1 every 2600 ms and then restarts at 0, so the band always
    // sweeps in the same direction.
    val sheen by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "badge-sheen-progress",
    )
    // Breath eases from 0 to 1 over 2800 ms and back again, a 5600 ms full cycle; since its period
    // differs from sheen's, the pulse and the sweep drift out of phase.
    val breath by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "badge-breath-progress",
    )
    return BadgeMotion(sheen, breath)
}

@Composable
private fun BadgeCapsule(
    background: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Fifty-percent corners give fully rounded ends at any width.
    val shape = RoundedCornerShape(50)
    val animationsEnabled = badgeAnimationsEnabled(animate)
    val motion = rememberBadgeMotion(animationsEnabled)
    val sheen = motion.sheen
    // The scale layer comes before the clip, so the pulse scales the clipped pill as a whole, and
    // the clip also confines the sheen overlay drawn inside this Box.
    Box(
        modifier = modifier
            .height(18.dp)
            .graphicsLayer {
                if (animationsEnabled) {
                    val pulse = 0.972f + motion.breath * 0.028f
                    scaleX = pulse
                    scaleY = pulse
                }
            }
            .clip(shape)
            .background(background, shape)
            .border(0.8.dp, borderColor, shape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
        // The overlay is added after the Row, so the sheen is drawn over the icon and text, not
        // under them.
        if (animationsEnabled) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .drawBehind {
                        val bandWidth = size.width * 0.6f
                        // The band's left edge travels from -bandWidth at sheen 0 to width +
                        // bandWidth at sheen 1, so the band starts and ends fully outside the
                        // pill. For a 50 px pill the band is 30 px, and its left edge moves from
                        // -30 through 25 at sheen 0.5 to 80.
                        val start = -bandWidth + (size.width + bandWidth * 2f) * sheen
                        // The gradient runs diagonally from the top-left to the bottom-right of
                        // the band, and its transparent end colours extend past the band, so the
                        // rest of the pill is left untouched.
                        drawRect(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = 0.48f),
                                    Color.Transparent,
                                ),
                                start = Offset(start, 0f),
                                end = Offset(start + bandWidth, size.height),
                            ),
                        )
                    },
            )
        }
    }
}

/**
 * Turning off includeFontPadding removes Android's extra top and bottom font padding, which keeps
 * small text centred in the 16–18 dp pills.
 */
private val badgeTextPlatformStyle = PlatformTextStyle(includeFontPadding = false)

/**
 * A 9.5 sp font on a 12 sp line fits inside the 18 dp capsule once the 6 dp horizontal padding is
 * applied.
 */
private fun badgeTextStyle(color: Color): TextStyle = TextStyle(
    color = color,
    fontSize = 9.5.sp,
    fontWeight = FontWeight.ExtraBold,
    lineHeight = 12.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

@Composable
fun PrettyBadge(text: String = "", modifier: Modifier = Modifier, animate: Boolean = true) {
    // Trimming means whitespace-only text hides both the spacer and the number, leaving the icon
    // alone.
    val number = text.trim()
    BadgeCapsule(
        background = prettyBadgeBg,
        borderColor = prettyBadgeBorder,
        modifier = modifier,
        animate = animate,
    ) {
        Image(
            painter = painterResource(R.drawable.badge_pretty),
            contentDescription = "靓号",
            modifier = Modifier.size(14.dp),
            contentScale = ContentScale.Fit,
        )
        if (number.isNotEmpty()) {
            Spacer(Modifier.width(3.dp))
            // Widths are capped at 86 dp, and longer numbers are cut with an ellipsis instead of
            // widening the pill.
            Text(
                number,
                style = badgeTextStyle(PrettyPurple),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 86.dp),
            )
        }
    }
}

@Composable
fun CompactPrettyBadge(
    number: String,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    showNumber: Boolean = true,
) {
    BadgeCapsule(
        background = PrettySoft,
        borderColor = prettyBadgeBorder,
        modifier = modifier,
        animate = animate,
    ) {
        // With the number hidden, only the one-character label is shown, with no icon.
        if (!showNumber) {
            Text(
                "靓",
                style = badgeTextStyle(PrettyPurple),
                maxLines = 1,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.badge_pretty),
                contentDescription = "靓号",
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit,
            )
            // Blank numbers show the icon alone; unlike PrettyBadge, the number is not trimmed, so
            // surrounding spaces are kept in the rendered text.
            if (number.isNotBlank()) {
                Spacer(Modifier.width(3.dp))
                Text(
                    number,
                    style = badgeTextStyle(PrettyPurple),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 72.dp),
                )
            }
        }
    }
}

@Composable
fun CompactGroupNoBadge(number: String, modifier: Modifier = Modifier) {
    // Blank or empty numbers render nothing at all.
    if (number.isBlank()) return
    // This badge is static: the Row itself carries the background, border and padding, and there
    // is no pulse or sheen.
    Row(
        modifier = modifier
            .height(18.dp)
            .background(Bg, RoundedCornerShape(50))
            .border(0.8.dp, PillBorder, RoundedCornerShape(50))
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            number,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 72.dp),
            style = TextStyle(
                color = TextSecondary,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp,
                platformStyle = badgeTextPlatformStyle,
            ),
        )
    }
}

@Composable
fun CompactPremiumBadges(
    vipLevel: Int = 0,
    showPretty: Boolean = false,
    number: String = "",
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    showNumber: Boolean = true,
    // Other spellings used by callers: vipLevel as isVip, showPretty as isPrettyId / prettyId,
    // number as isOrangeId / orangeId / orangeNumber, and animate as animated.
    isVip: Int? = null,
    isPrettyId: Boolean? = null,
    prettyId: Boolean? = null,
    isOrangeId: String? = null,
    orangeId: String? = null,
    orangeNumber: String? = null,
    animated: Boolean? = null,
) {
    // A non-null alternate parameter wins over the primary one; for example, isVip = 2 with
    // vipLevel = 0 gives level 2. For the pretty flag and the number, the alternates are checked
    // in the order written before the primary falls back.
    val vipLevel = isVip ?: vipLevel
    val showPretty = isPrettyId ?: prettyId ?: showPretty
    val number = isOrangeId ?: orangeId ?: orangeNumber ?: number
    val animate = animated ?: animate
    // Returns before creating the Row, so nothing is laid out when there is no VIP level and no
    // pretty flag.
    if (vipLevel <= 0 && !showPretty) return
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        if (vipLevel > 0) VipBadge(vipLevel, animate = animate)
        if (showPretty) {
            // The 3 dp gap is added only when a VIP badge precedes the pretty badge, so a lone
            // pretty badge has no leading space.
            if (vipLevel > 0) Spacer(Modifier.width(3.dp))
            // A blank number forces showNumber to false, so CompactPrettyBadge falls back to the
            // one-character label instead of showing an icon with no number.
            CompactPrettyBadge(number, animate = animate, showNumber = showNumber && number.isNotBlank())
        }
    }
}

@Composable
fun GroupPrettyBadge(text: String = "", modifier: Modifier = Modifier, animate: Boolean = true) {
    // Draws only the fixed one-character label inside an animated capsule.
    BadgeCapsule(
        background = prettyBadgeBg,
        borderColor = prettyBadgeBorder,
        modifier = modifier,
        animate = animate,
    ) {
        Text(
            "靓",
            style = badgeTextStyle(PrettyPurple),
        )
    }
}

@Composable
fun MiniPremiumBadges(vipLevel: Int, showPretty: Boolean, modifier: Modifier = Modifier) {
    if (vipLevel <= 0 && !showPretty) return
    // spacedBy places a 4 dp gap only between badges that are present, so no explicit Spacer is
    // needed.
    Row(
        modifier = modifier.height(16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Calls the image directly at 14 dp to fit the 16 dp row; motion still depends on
        // badgeAnimationsEnabled, because the animate default is true.
        if (vipLevel > 0) VipBadgeImage(vipLevel, 14.dp)
        if (showPretty) {
            // This pill does not use BadgeCapsule, so it never pulses or shines; the 18 dp minimum
            // width keeps a single character from making the pill narrower than it is tall.
            Box(
                modifier = Modifier
                    .height(16.dp)
                    .widthIn(min = 18.dp)
                    .clip(RoundedCornerShape(50))
                    .background(PrettySoft)
                    .border(0.6.dp, prettyBadgeBorder, RoundedCornerShape(50))
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Centre alignment with Trim.None keeps the glyph centred in its 10 sp line box
                // inside the 16 dp pill.
                Text(
                    "靓",
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        color = PrettyPurple,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 10.sp,
                        textAlign = TextAlign.Center,
                        platformStyle = badgeTextPlatformStyle,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.None,
                        ),
                    ),
                )
            }
        }
    }
}
