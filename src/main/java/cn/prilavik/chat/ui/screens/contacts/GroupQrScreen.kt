/*
 * Shows a group's QR screen. It fetches the group detail through container.social and shows a
 * loading, error or card view. From the card view the user can save or share a rendered card
 * image. The QR bitmap is encoded once per groupId and reused both on screen and in the exported
 * card. Saving and sharing each build the card off the main thread via buildGroupQrCardOrNull.
 * Saving hands the card to saveCardToGallery, after a storage-permission check on older Android;
 * sharing writes it to the cache and sends it through a FileProvider URI with shareQr.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.ApiConfig
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.SecondaryButton
import cn.prilavik.chat.ui.components.drawQrAvatar
import cn.prilavik.chat.ui.components.drawQrBrandFooter
import cn.prilavik.chat.ui.components.drawQrCardChrome
import cn.prilavik.chat.ui.components.drawQrCodePlate
import cn.prilavik.chat.ui.components.drawQrInfoPill
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.GroupPrettyPurple
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.QrUtil
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * loading starts true, so the first frame shows LoadingState until the LaunchedEffect finishes its
 * first fetch; detail and loadError survive recomposition but not leaving the composition.
 */
@Composable
fun GroupQrScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val ctx = LocalContext.current
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on groupId, so the 720-pixel QR is encoded only when the group changes, not on every
    // recomposition; the same bitmap is drawn on screen and passed into the saved or shared card.
    val qrBitmap = remember(groupId) {
        QrUtil.encode(ApiConfig.groupQrContent(groupId), 720)
    }

    suspend fun load() {
        try {
            detail = container.social.groupDetail(groupId)
            loadError = null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: "加载失败，请稍后重试"
        }
    }

    // Runs again whenever groupId changes; if load is cancelled, loading = false is skipped along
    // with the rest of the cancelled coroutine.
    LaunchedEffect(groupId) {
        loading = true
        load()
        loading = false
    }

    fun saveCard() {
        // Does nothing until detail has loaded. The gallery name falls back to the numeric id when
        // displayGroupNo is blank, e.g. id 42 with displayGroupNo "" gives "42".
        val g = detail?.group ?: return
        val name = g.displayGroupNo.ifBlank { g.id.toString() }
        scope.launch {
            val card = withContext(Dispatchers.IO) {
                buildGroupQrCardOrNull(ctx, g, qrBitmap)
            } ?: run {
                Toast.makeText(ctx, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val ok = withContext(Dispatchers.IO) { saveCardToGallery(ctx, card, name) }
            Toast.makeText(ctx, if (ok) "群名片已保存到相册" else "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    // The result callback reruns the save path only when the user grants the permission; a denial
    // just shows a toast.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) saveCard() else Toast.makeText(ctx, "未获得存储权限，无法保存到相册", Toast.LENGTH_SHORT).show()
    }

    // Below Android 10, writing to the shared album needs the storage permission.
    fun saveWithPermission() {
        // On Android 10 and later, or when the permission is already held, this goes straight to
        // saveCard without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveCard()
        }
    }

    PageScaffold(
        title = "群二维码",
        snackbarHostState = snack,
        onBack = { nav.pop() },
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .background(Bg),
        ) {
            // Branch order matters: loading with no detail shows the spinner, no detail after
            // loading shows the error, anything else shows the card. A retry sets loading while
            // detail is still null, so the spinner replaces the error until load returns.
            when {
                loading && detail == null -> LoadingState()

                detail == null -> {
                    ErrorState(
                        message = loadError ?: "加载失败，请稍后重试",
                        onRetry = {
                            scope.launch {
                                loading = true
                                load()
                                loading = false
                            }
                        },
                    )
                }

                else -> {
                    // The two branches above catch detail == null, so this branch only runs with a
                    // loaded detail.
                    val g = detail!!.group
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Spacer(Modifier.height(8.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(22.dp),
                            color = CardWhite,
                        ) {
                            // The result of GroupQrCardContent is invoked immediately, using the
                            // same remembered qrBitmap as the exported card.
                            GroupQrCardContent(group = g, qrBitmap = qrBitmap)()
                        }

                        Spacer(Modifier.height(20.dp))

                        PrimaryButton("保存到相册", onClick = { saveWithPermission() })
                        Spacer(Modifier.height(10.dp))
                        // Sharing uses g captured from this composition rather than re-reading
                        // detail; a null card and a null URI from writeShareBitmap both end in the
                        // same failure toast.
                        SecondaryButton("分享", onClick = {
                            scope.launch {
                                val card = withContext(Dispatchers.IO) {
                                    buildGroupQrCardOrNull(ctx, g, qrBitmap)
                                }
                                if (card == null) {
                                    Toast.makeText(ctx, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
                                    return@launch
                                }
                                val uri = withContext(Dispatchers.IO) {
                                    writeShareBitmap(ctx, card, g.id.toString())
                                }
                                if (uri != null) shareQr(ctx, uri, g)
                                else Toast.makeText(ctx, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
                            }
                        })
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

@Composable
internal fun GroupNumberBadge(
    displayGroupNo: String?,
    groupNo: String?,
) {
    val isPretty = !displayGroupNo.isNullOrBlank()
    // The pretty number wins: displayGroupNo "8888" gives "群靓 8888" in purple. With it blank and
    // groupNo "123" the label is "群号 123" in the secondary color. When both are blank or null the
    // label is empty and nothing is drawn.
    val label = if (isPretty) "群靓 $displayGroupNo" else groupNo?.takeIf { it.isNotBlank() }?.let { "群号 $it" } ?: ""
    if (label.isBlank()) return
    val fg = if (isPretty) GroupPrettyPurple else TextSecondary
    // Only the pretty badge gets a tinted fill; the plain badge sits on a transparent background,
    // and both borders use the foreground at 35% alpha.
    val bg = if (isPretty) GroupPrettyPurple.copy(alpha = 0.10f) else Color.Transparent

    Box(
        modifier = Modifier
            .height(18.dp)
            .background(bg, RoundedCornerShape(50))
            .border(0.8.dp, fg.copy(alpha = 0.35f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 10.sp,
            color = fg,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a fixed 720×1080 ARGB card from top to bottom, placing each block from the bottom of the
 * one above: avatar, one-line name, number pill, QR plate, hint and brand footer. The card
 * rectangle returned by drawQrCardChrome anchors all of them through its top.
 */
internal suspend fun buildGroupQrCard(ctx: Context, g: Group, qr: Bitmap): Bitmap? {
    val w = 720
    val h = 1080
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val card = drawQrCardChrome(canvas, w, h)
    val cx = w / 2f

    val avatarSize = 72f
    // avatarCenterY works out to card.top + 56 + 72 = card.top + 128, and the name starts another
    // 72 + 26 below it, at card.top + 226.
    val avatarTop = card.top + 56f
    val avatarCenterY = avatarTop + avatarSize
    drawQrAvatar(canvas, ctx, g.avatar, g.name, cx, avatarCenterY, avatarSize)

    val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF17171A.toInt()
        textSize = 40f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val name = g.name.trim().ifBlank { "群聊" }
    val maxNameW = 580
    // The name is forced onto one line, cut with an ellipsis at 580 px and centred within that
    // width; a blank name becomes "群聊".
    val nameLayout = StaticLayout.Builder.obtain(name, 0, name.length, namePaint, maxNameW)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setMaxLines(1)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setIncludePad(false)
        .build()
    val nameY = avatarCenterY + avatarSize + 26f
    canvas.save()
    // StaticLayout draws from its own origin, so the canvas is shifted to x = 360 − 290 = 70 and y
    // = nameY, then restored so later draws use card coordinates again.
    canvas.translate(cx - maxNameW / 2f, nameY)
    nameLayout.draw(canvas)
    canvas.restore()

    val nameBottom = nameY + nameLayout.height
    // The pretty id is used only when groupPretty is true and the trimmed id is non-blank;
    // otherwise the pill shows groupNo, or the numeric id when groupNo is blank.
    val prettyId = g.groupPrettyId.trim().takeIf { g.groupPretty && it.isNotBlank() }
    val pillText = if (prettyId != null) "群靓 $prettyId" else "群号 ${g.groupNo.ifBlank { g.id.toString() }}"
    val pillY = nameBottom + 22f
    val pillH = 54f
    drawQrInfoPill(canvas, cx, pillY, pillText, prettyId != null, pillH)

    // The vertical chain continues: qrTop = pillY + 54 + 40, the hint baseline sits 512 + 58 below
    // qrTop, and the footer is drawn 46 below the hint baseline.
    val qrTop = pillY + pillH + 40f
    val qrSize = 512f
    drawQrCodePlate(canvas, cx, qrTop, qrSize, qr)

    val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8A8F99.toInt()
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }
    val hintY = qrTop + qrSize + 58f
    canvas.drawText("扫一扫，加入群聊", cx, hintY, hintPaint)
    drawQrBrandFooter(canvas, ctx, cx, hintY + 46f)
    return bmp
}

/**
 * Any failure, such as the share directory not being created or the stream failing, is caught by
 * runCatching and returns null. The millisecond timestamp gives each share its own file. PNG is
 * lossless, so the quality value 100 has no effect. getUriForFile needs a FileProvider declared
 * with the authority packageName.fileprovider, otherwise it throws and null is returned.
 */
internal fun writeShareBitmap(ctx: Context, bitmap: Bitmap, groupId: String): Uri? = runCatching {
    val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "sample_group_${groupId}_${System.currentTimeMillis()}.png")
    FileOutputStream(file).use { os -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, os) }
    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
}.getOrNull()

internal fun shareQr(ctx: Context, uri: Uri, g: Group) {
    runCatching {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "扫一扫二维码，加入群聊「${g.name.ifBlank { "群聊" }}」")
            // The URI is set both as EXTRA_STREAM and as ClipData so that
            // FLAG_GRANT_READ_URI_PERMISSION gives read access to the app picked from the chooser.
            clipData = ClipData.newRawUri("qr", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(send, "分享群二维码"))
    }.onFailure {
        Toast.makeText(ctx, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}

/** 加载群详情到 [detail]；失败写入 [error]，已有的详情保留（[loadGroupQrState] 用）。 */
internal suspend fun loadGroupQr(
    container: AppContainer,
    groupId: Long,
    detail: androidx.compose.runtime.MutableState<GroupDetail?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    try {
        // The error is cleared only after a successful fetch, and cancellation is rethrown below
        // so it is never recorded as an error.
        detail.value = container.social.groupDetail(groupId)
        error.value = null
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败，请稍后重试"
    }
}
