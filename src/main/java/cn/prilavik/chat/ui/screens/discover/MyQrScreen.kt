/*
 * Shows the signed-in user's QR card on screen and can export a matching card as a PNG into the
 * device gallery. MyQrScreen reads the user from app state, encodes a 720-pixel QR bitmap once per
 * user id, and renders it through qrCardContent. The save button goes through saveWithPermission,
 * which asks for write-storage permission first on versions below Android 10 (API 29). saveCard
 * then encodes the QR again, draws a 720x1080 off-screen card with buildUserQrCard on the IO
 * dispatcher, and passes it to saveQrToGallery, reporting the result with a toast.
 */
package cn.prilavik.chat.ui.screens.discover

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.ApiConfig
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.drawQrAvatar
import cn.prilavik.chat.ui.components.drawQrBrandFooter
import cn.prilavik.chat.ui.components.drawQrCardChrome
import cn.prilavik.chat.ui.components.drawQrCodePlate
import cn.prilavik.chat.ui.components.drawQrInfoPill
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.prettySoft
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.QrUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MyQrScreen(container: AppContainer, nav: Navigator) {
    // collectAsStateWithLifecycle only collects while the screen is at least started, and user can
    // be null on entry; the null branch below shows a loading state until it arrives.
    val userState = container.appState.user.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = userState.value
    // The callback runs only after the permission dialog returns. On grant it goes straight to
    // saveCard; on denial it shows a toast and writes nothing.
    val storagePermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                saveCard(user, scope, context)
            } else {
                Toast.makeText(context, "未获得存储权限，无法保存到相册", Toast.LENGTH_SHORT).show()
            }
        }
    PageScaffold(
        title = "我的二维码",
        onBack = { nav.pop() },
        snackbarHostState = snackbarHostState,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            if (user == null) {
                LoadingState()
                // return@Box leaves only the Box content lambda, so nothing below is composed
                // until a user is present.
                return@Box
            }
            // Keyed on user.id, so the QR is encoded again only when the id changes, not on every
            // recomposition; the 720-pixel bitmap is scaled down to 220.dp below.
            val bitmap = remember(user.id) { QrUtil.encode(ApiConfig.userQrContent(user.id), 720) }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(22.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = cardWhite,
                ) {
                    // The on-screen card mirrors the exported image's elements, but the saved file
                    // is drawn separately by buildUserQrCard, so a layout change here does not
                    // reach the gallery image.
                    qrCardContent(user, bitmap)
                }
                Spacer(Modifier.height(16.dp))
                // The click goes through saveWithPermission rather than saveCard, so devices below
                // Android 10 get a permission prompt first.
                Button(
                    onClick = { saveWithPermission(context, storagePermission, user, scope) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                    ),
                ) {
                    Icon(Icons.Default.Save, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("保存到相册")
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "橘子 ID：${user.orangeId}",
                    color = orange,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * 屏幕上的名片：头像、昵称、橘子号胶囊、二维码与扫码提示，与保存到相册的图片内容一致。
 */
@Composable
private fun qrCardContent(user: User, bitmap: android.graphics.Bitmap) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(user.avatar, user.displayName, 72.dp, cornerRadius = 20.dp)
        Spacer(Modifier.height(12.dp))
        // A blank or whitespace-only name falls back to the default label; buildUserQrCard applies
        // the same rule at export.
        PremiumName(
            user.displayName.trim().ifBlank { "橘子用户" },
            user.activeVipLevel,
            user.prettyId,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Both the text colour and the pill background switch when prettyId is true, while the
        // exported pill always passes pretty = false.
        Text(
            "橘子号 ${user.orangeId}",
            color = if (user.prettyId) prettyPurple else orange,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(if (user.prettyId) prettySoft else orangeSoft)
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
        Spacer(Modifier.height(18.dp))
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "我的二维码",
            modifier = Modifier.size(220.dp),
        )
        Spacer(Modifier.height(14.dp))
        Text("扫一扫上面的二维码，加我为好友", color = textSecondary, fontSize = 12.sp)
    }
}

/**
 * 保存到相册：合成名片图片后写入 MediaStore。
 */
private fun saveCard(user: User?, scope: CoroutineScope, context: Context) {
    // A null user, as while still loading, makes the save a silent no-op.
    if (user == null) return
    // The QR is encoded again here instead of reusing the screen's remembered bitmap, on the
    // caller's thread before the coroutine starts.
    val bitmap = QrUtil.encode(ApiConfig.userQrContent(user.id), 720)
    // scope comes from rememberCoroutineScope, so the job is cancelled if the screen leaves
    // composition. The toasts run back in the scope's context after each withContext returns.
    scope.launch {
        val card = withContext(Dispatchers.IO) { buildUserQrCard(context, user, bitmap) }
        if (card == null) {
            Toast.makeText(context, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // orangeId becomes part of the file name in saveQrToGallery.
        val ok = withContext(Dispatchers.IO) { saveQrToGallery(context, card, user.orangeId) }
        Toast.makeText(
            context,
            if (ok) "名片已保存到相册" else "保存失败，请检查相册权限",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

private fun saveWithPermission(
    context: Context,
    launcher: ActivityResultLauncher<String>,
    user: User?,
    scope: CoroutineScope,
) {
    // From Android 10 (API 29) on, inserting into MediaStore with RELATIVE_PATH needs no storage
    // permission, so only older versions check WRITE_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Saving resumes from the launcher callback in MyQrScreen, so this path returns without
        // saving.
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    saveCard(user, scope, context)
}

/**
 * 离屏名片位图尺寸（720x1080）。
 */
private const val EXPORT_W = 720
private const val EXPORT_H = 1080

private suspend fun buildUserQrCard(
    context: Context,
    user: User,
    qr: android.graphics.Bitmap,
): android.graphics.Bitmap {
    // An ARGB_8888 bitmap at 720x1080 holds 720*1080*4 = 3,110,400 bytes.
    val output = android.graphics.Bitmap.createBitmap(
        EXPORT_W,
        EXPORT_H,
        android.graphics.Bitmap.Config.ARGB_8888,
    )
    val canvas = android.graphics.Canvas(output)
    val contentW = EXPORT_W.toFloat()
    val centerX = contentW / 2f

    // Layout uses a top-down cursor. y starts 56 px below the card top returned by
    // drawQrCardChrome, and each block advances it by its height plus a gap.
    val cardRect = drawQrCardChrome(canvas, EXPORT_W, EXPORT_H)
    var y = cardRect.top + 56f

    // 头像
    val avatarRadius = 72f
    // With radius 72 the avatar spans y to y+144, and the cursor then moves 26 px below its bottom
    // edge.
    val avatarCenterY = y + avatarRadius
    drawQrAvatar(canvas, context, user.avatar, user.displayName, centerX, avatarCenterY, avatarRadius)
    y = avatarCenterY + avatarRadius + 26f

    // 用户名（单行居中，超长省略）
    val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF17171A.toInt()
        textSize = 40f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val name = user.displayName.trim().ifBlank { "橘子用户" }
    // The name box is 720 - 140 = 580 px wide, leaving 70 px on each side; longer names are cut to
    // one line with a trailing ellipsis.
    val nameWidth = (contentW - 140f).toInt()
    val nameLayout = StaticLayout.Builder.obtain(name, 0, name.length, namePaint, nameWidth)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setMaxLines(1)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setIncludePad(false)
        .build()
    // save/restore scopes the translate, so later draws use absolute bitmap coordinates again.
    canvas.save()
    // StaticLayout draws from its own origin, so shifting x to 360 - 290 = 70 centres the 580-px
    // box on the 720-px bitmap.
    canvas.translate(centerX - nameWidth / 2f, y)
    nameLayout.draw(canvas)
    canvas.restore()
    // The height comes from the built one-line layout without extra padding, so every block below
    // shifts with the font's line height.
    y += nameLayout.height
    y += 22f

    // 橘子号胶囊
    drawQrInfoPill(
        canvas = canvas,
        centerX = centerX,
        top = y,
        text = "橘子号 ${user.orangeId}",
        pretty = false,
        pillHeight = 54f,
    )
    // The cursor advances past the 54-px pill plus a 40-px gap; this 54 must stay equal to
    // pillHeight above.
    y += 54f + 40f

    // 二维码主体
    drawQrCodePlate(
        canvas = canvas,
        centerX = centerX,
        top = y,
        plateSize = 512f,
        qr = qr,
    )
    // drawText treats y as the text baseline, so the hint's baseline sits 58 px below the 512-px
    // QR plate.
    y += 512f + 58f

    // 扫码提示
    canvas.drawText(
        "扫一扫上面的二维码，加我为好友",
        contentW / 2f,
        y,
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF8A8F99.toInt()
            textSize = 26f
            textAlign = Paint.Align.CENTER
        },
    )
    y += 46f

    // The footer starts 46 px below the hint's baseline.
    drawQrBrandFooter(canvas, context, centerX, y)

    return output
}

/**
 * 写入系统相册（Pictures/橘子聊）。
 * API 29+：IS_PENDING 写入；低版本：insertImage 兼容。
 */
fun saveQrToGallery(
    context: Context,
    bitmap: android.graphics.Bitmap,
    orangeId: String,
): Boolean {
    // runCatching turns any exception, for example from insert or update, into false through
    // getOrDefault, so callers only ever see a Boolean.
    return runCatching {
        // A blank orangeId is replaced by the current epoch milliseconds, so the file name is
        // never just the bare prefix.
        val fileName = "prilavik_qr_${orangeId.ifBlank { System.currentTimeMillis().toString() }}.png"
        // Below Android 10 the older insertImage call writes the image itself and returns a URI
        // string, or null on failure, which maps to false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val inserted = android.provider.MediaStore.Images.Media.insertImage(
                context.contentResolver,
                bitmap,
                fileName,
                "橘子聊二维码",
            )
            return@runCatching inserted != null
        }
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(
                android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                "Pictures/橘子聊",
            )
            // IS_PENDING = 1 keeps the entry hidden from other apps while its bytes are written;
            // it is cleared at the end.
            put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: return@runCatching false
        // A null output stream, a false result from compress, or a thrown exception all count as
        // not written.
        val written = try {
            resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
            } ?: false
        } catch (e: Exception) {
            false
        }
        if (!written) {
            // Deleting the pending row keeps an empty or partial image out of the gallery.
            resolver.delete(uri, null, null)
            return@runCatching false
        }
        // The values are cleared and only IS_PENDING is put back, so the update changes just that
        // column and publishes the image.
        values.clear()
        values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
        // The row count returned by update is ignored; success is reported once the bytes were
        // written.
        resolver.update(uri, values, null, null)
        true
    }.getOrDefault(false)
}
