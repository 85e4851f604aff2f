package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.R
import cn.prilavik.chat.ui.theme.brandGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

@Composable
internal fun AuthFieldIcon(vector: ImageVector) {
    // A null content description marks the icon as decorative, so screen readers skip it and read
    // the field itself.
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = textSecondary,
    )
}

@Composable
private fun AuthGradientButton(
    text: String,
    onClick: () -> Unit,
    isLoading: Boolean,
    enabled: Boolean,
) {
    // Dimmed whenever the button cannot be pressed, including while loading
    val alpha = if (enabled && !isLoading) 1f else 0.55f
    // The clip comes before the background so the gradient fills only the rounded shape. Clickable
    // is left off entirely when disabled or loading, so repeated taps during a request never call
    // onClick again.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(alpha)
            .clip(RoundedCornerShape(16.dp))
            .background(brush = brandGradient)
            .then(if (enabled && !isLoading) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label inside the fixed 52dp height, so the button keeps its
        // size while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Takes no state or callbacks; it only shows the logo, name and tagline centred on the cardWhite
 * background.
 */
@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cardWhite),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fit scales the logo to the 160dp box without cropping, and the rounded clip then
            // trims its corners.
            Image(
                painter = painterResource(R.drawable.logo_prilavik),
                contentDescription = "橘子聊",
                modifier = Modifier
                    .size(160.dp)
                    .clip(RoundedCornerShape(44.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "橘子聊",
                color = textMain,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "让每一次聊天都甜甜的",
                color = textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}
