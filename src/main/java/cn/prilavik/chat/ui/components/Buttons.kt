/*
 * Provides shared Material 3 buttons in the app's orange palette plus a press-scale modifier.
 * PrimaryButton is the base: PrilavikButton forwards all its arguments to it, and AppButton's
 * Primary variant forwards everything except loading. SecondaryButton, SmallActionButton and the
 * Ghost variant style Material buttons directly. bounceClick scales whatever it decorates while a
 * pointer is down, leaving the click to the decorated control.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/**
 * 主按钮：整宽、橙色胶囊。loading 时显示小圈并不可点（也不触发 onClick）。
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // enabled folds in loading, so the disabled colors also apply while loading; the guard in
    // onClick checks the same flag a second time.
    Button(
        onClick = { if (!loading) onClick() },
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(AppRadius.button),
        colors = ButtonDefaults.buttonColors(
            containerColor = orange,
            contentColor = Color.White,
            disabledContainerColor = orange.copy(alpha = 0.45f),
            disabledContentColor = Color.White.copy(alpha = 0.85f),
        ),
    ) {
        // The spinner sits before the label in the button's row, 8dp apart; the label stays
        // visible while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 次按钮：整宽、描边胶囊，文字用深橙。 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(AppRadius.button),
        border = BorderStroke(1.dp, if (enabled) orange.copy(alpha = 0.6f) else divider),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = orangeDeep,
            disabledContentColor = textSecondary,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 品牌按钮：与 [PrimaryButton] 同样式，onClick 放在最后以便尾随 lambda 写法。 */
@Composable
fun PrilavikButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    PrimaryButton(text = text, onClick = onClick, modifier = modifier, enabled = enabled, loading = loading)
}

/** 列表行内的小按钮（同意/拒绝/添加/复制）。primary=false 为浅底次要样式。 */
@Composable
fun SmallActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Both branches share the capsule shape, 32dp height, 56dp minimum width and this padding;
    // only the colors differ.
    val shape = RoundedCornerShape(AppRadius.capsule)
    val contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    if (primary) {
        Button(
            onClick = onClick,
            modifier = modifier.height(32.dp).defaultMinSize(minWidth = 56.dp),
            enabled = enabled,
            shape = shape,
            contentPadding = contentPadding,
            colors = ButtonDefaults.buttonColors(
                containerColor = orange,
                contentColor = Color.White,
                disabledContainerColor = orange.copy(alpha = 0.45f),
                disabledContentColor = Color.White.copy(alpha = 0.85f),
            ),
        ) {
            Text(text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier.height(32.dp).defaultMinSize(minWidth = 56.dp),
            enabled = enabled,
            shape = shape,
            contentPadding = contentPadding,
            colors = ButtonDefaults.buttonColors(
                containerColor = orangeSoft,
                contentColor = orangeDeep,
                disabledContainerColor = orangeSoft.copy(alpha = 0.5f),
                disabledContentColor = textSecondary,
            ),
        ) {
            Text(text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/** [AppButton] 的样式。 */
enum class ButtonVariant { Primary, Ghost }

/** 通用按钮：Primary 为橙色实心，Ghost 为无底色文字按钮。 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
) {
    when (variant) {
        // Primary goes through PrimaryButton, so it fills the width and shows no loading state;
        // Ghost keeps its content width with only the height fixed.
        ButtonVariant.Primary -> PrimaryButton(text = text, onClick = onClick, modifier = modifier, enabled = enabled)
        ButtonVariant.Ghost -> TextButton(
            onClick = onClick,
            modifier = modifier.height(48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(AppRadius.button),
            colors = ButtonDefaults.textButtonColors(contentColor = textMain, disabledContentColor = textSecondary),
        ) {
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/**
 * 按下时轻微缩小、松开回弹。只观察按压（Initial 阶段、不消费事件），点击仍由被修饰的控件处理。
 */
fun Modifier.bounceClick(pressedScale: Float = 0.96f): Modifier = composed {
    // composed gives each modified element its own pressed flag and animation instead of sharing
    // one.
    var pressed by remember { mutableStateOf(false) }
    // Animates between pressedScale and 1 over 120 ms; with the default 0.96, a 200dp-wide button
    // is drawn 192dp wide while pressed.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "bounce-click",
    )
    this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false accepts a down that something else has already
                // consumed, so the scale reacts even when the child claims the press.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                pressed = true
                // Returns on release or on cancellation, for example when a scrolling parent takes
                // the gesture, so pressed is reset in both cases.
                waitForUpOrCancellation(pass = PointerEventPass.Initial)
                pressed = false
            }
        }
}
