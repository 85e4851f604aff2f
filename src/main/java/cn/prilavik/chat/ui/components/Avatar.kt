/*
 * Draws a fixed-size avatar clipped to a shape. It fills that shape with a gradient and shows
 * either the name's first character or a group icon, with a cropped remote image drawn on top when
 * the url is not blank. The corner-radius overload, UserAvatar and PremiumAvatar only resolve
 * their arguments and delegate to the shape-based Avatar, which does all the drawing. Wherever
 * several alias parameters exist, the first non-null one wins over the plain parameter.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.theme.avatarGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.groupAvatarGradient

import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun Avatar(
    url: String,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    isGroup: Boolean = false,
    cornerRadius: Dp = 12.dp
) {
    // Turns the radius into a RoundedCornerShape and hands off to the shape overload; for example,
    // cornerRadius 12.dp yields a rounded square instead of that overload's circle default.
    Avatar(
        url = url,
        name = name,
        size = size,
        modifier = modifier,
        isGroup = isGroup,
        shape = RoundedCornerShape(cornerRadius)
    )
}

/**
 * The url may also be passed as imageUrl / avatar / seed and the name as fallbackText; a corner
 * radius passed as corner / radius / cornerDp / rounded turns the shape into a rounded square.
 * Calls that pass none of these or shape resolve to the cornerRadius overload above.
 */
@Composable
fun Avatar(
    url: String = "",
    name: String = "",
    size: Dp,
    modifier: Modifier = Modifier,
    isGroup: Boolean = false,
    shape: Shape = CircleShape,
    imageUrl: String? = null,
    avatar: String? = null,
    seed: String? = null,
    fallbackText: String? = null,
    corner: Dp? = null,
    radius: Dp? = null,
    cornerDp: Dp? = null,
    rounded: Dp? = null,
) {
    // Non-null beats non-blank here, so imageUrl = "" still overrides a real url and the image is
    // then skipped by the isNotBlank check below.
    val url = imageUrl ?: avatar ?: seed ?: url
    val name = fallbackText ?: name
    // Any corner alias replaces the shape argument; for example, corner = 8.dp with shape =
    // CircleShape gives an 8dp rounded square.
    val shape = (corner ?: radius ?: cornerDp ?: rounded)?.let { RoundedCornerShape(it) } ?: shape
    val context = LocalContext.current
    // Keyed only on url, so the request is rebuilt when the resolved url changes and reused across
    // other recompositions.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .crossfade(150)
            .build()
    }
    val fallbackGradient = if (isGroup) groupAvatarGradient else avatarGradient
    // Clipping comes before background and content, so the gradient, the initial or icon, and the
    // image are all cut to the shape.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(fallbackGradient),
        contentAlignment = Alignment.Center
    ) {
        if (isGroup) {
            Icon(
                imageVector = Icons.Filled.Groups,
                contentDescription = null,
                modifier = Modifier.size(size * 0.46f),
                tint = cardWhite.copy(alpha = 0.92f)
            )
        } else {
            // Uses the first character after trimming, with a fixed character when the name is
            // blank. The font scales with size: 40.dp gives 15.2sp.
            Text(
                text = name.trim().firstOrNull()?.toString() ?: "橘",
                color = cardWhite,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Clip,
                maxLines = 1
            )
        }
        // Drawn after the placeholder and sized to the box, so once loaded the cropped image
        // covers the initial or icon.
        if (url.isNotBlank()) {
            AsyncImage(
                model = request,
                contentDescription = name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun UserAvatar(user: User, size: Dp, cornerRadius: Dp = 12.dp) {
    // Passing cornerRadius selects the rounded-square overload, so user avatars never take the
    // circle default.
    Avatar(
        url = user.avatar,
        name = user.displayName,
        size = size,
        cornerRadius = cornerRadius
    )
}

/**
 * Renders a plain [Avatar]; the premium styling parameters are accepted but not applied.
 */
@Composable
fun PremiumAvatar(
    url: String = "",
    name: String,
    size: Dp,
    tier: Int = 0,
    showRing: Boolean = false,
    modifier: Modifier = Modifier,
    isGroup: Boolean = false,
    shape: Shape = CircleShape,
    ringWidth: Dp = 2.dp,
    animated: Boolean = true,
    // Other spellings used by callers: url as imageUrl / uri / remoteUrl, tier as vipLevel, and
    // showRing as prettyId / pretty / hasPretty / hasPrettyAccess. squircle and showBadge are
    // styling flags and, like the ring, are not applied.
    imageUrl: String? = null,
    uri: String? = null,
    remoteUrl: String? = null,
    vipLevel: Int? = null,
    prettyId: Boolean? = null,
    pretty: Boolean? = null,
    hasPretty: Boolean? = null,
    hasPrettyAccess: Boolean? = null,
    squircle: Boolean = false,
    showBadge: Boolean = true,
) {
    // Only the url aliases are resolved; of the remaining parameters just name, size, modifier,
    // isGroup and shape reach Avatar.
    val url = imageUrl ?: uri ?: remoteUrl ?: url
    Avatar(
        url = url,
        name = name,
        size = size,
        modifier = modifier,
        isGroup = isGroup,
        shape = shape
    )
}
