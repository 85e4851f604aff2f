package cn.prilavik.chat.ui.screens.media

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Bounds the pan of an image scaled by [scale] about its centre, so its edges never move inside
 * the [viewWidth] x [viewHeight] viewport. At 1x the only allowed offset is zero.
 */
internal fun clampOffset(offset: Offset, scale: Float, viewWidth: Float, viewHeight: Float): Offset {
    val maxX = (viewWidth * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (viewHeight * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** 可双指缩放（1x–4x）、放大后可拖动的单张图片；单击回调 [onTap]。 */
@Composable
internal fun ZoomableImage(url: String, onTap: () -> Unit, modifier: Modifier = Modifier) {
    val scale = remember(url) { mutableFloatStateOf(1f) }
    val offset = remember(url) { mutableStateOf(Offset.Zero) }
    Box(
        modifier
            .fillMaxSize()
            .pointerInput(url) {
                awaitEachGesture {
                    pinchGestures(size.width.toFloat(), size.height.toFloat(), scale, offset)
                }
            }
            .pointerInput(url) { detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        )
    }
}

/** 图片查看：左右翻页，双指缩放，单击或返回键退出。 */
@Composable
fun ImageViewerScreen(urls: List<String>, index: Int, onBack: () -> Unit) {
    val pagerState = rememberPagerState(initialPage = index) { urls.size }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            ZoomableImage(url = urls[page], onTap = onBack)
        }
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(4.dp),
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart), content = backArrowIcon)
            if (urls.size > 1) {
                Text(
                    "${pagerState.currentPage + 1}/${urls.size}",
                    color = Color.White,
                    fontSize = 15.sp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
