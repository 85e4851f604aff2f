/*
 * Shows a full-screen QR scanner: a back-camera preview with live frame analysis, or, when camera
 * permission is missing, a prompt to grant it, with an album picker in both states. Camera frames
 * are decoded with ZXing on a single-thread executor, parsed by QrUtil.parse, and a recognised
 * target is resolved in a coroutine on the composition scope into a Route that replaces this
 * screen. Two AtomicBooleans gate the flow: resolving is claimed by compareAndSet for camera
 * frames or getAndSet for album picks, and scanned is set just before navigating. After that,
 * frames are dropped. resolvingUi drives the dimmed spinner overlay, and two millisecond states
 * throttle decode attempts and the invalid-code hint.
 */
package cn.prilavik.chat.ui.screens.discover

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.util.QrUtil
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 同一帧解析的最小间隔（毫秒），避免每一帧都跑一次解码。 */
private const val SCAN_INTERVAL_MS = 250L

/** "不是有效二维码"提示的最小间隔（毫秒）。 */
private const val INVALID_HINT_INTERVAL_MS = 3000L

/**
 * 扫一扫：相机取景实时识别二维码，也可从相册选一张二维码图片。识别到本应用的用户 / 群 / 橘子号后
 * 以对应页面替换本页；右上角进入"我的二维码"。
 */
@Composable
fun ScanScreen(container: AppContainer, nav: Navigator) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Remembered so the same view instance is both placed by AndroidView and given to the camera
    // Preview as its surface provider.
    val previewView = remember { PreviewView(context) }
    // Frames are analysed one at a time off the main thread; the executor is handed to
    // ExecutorShutdownDisposable when the screen leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // scanned: a target was opened; resolving: a code is being resolved. Both are read on the
    // analysis thread, hence atomics.
    val scanned = remember { AtomicBoolean(false) }
    val resolving = remember { AtomicBoolean(false) }
    // Time of the last decode attempt, from elapsedRealtime. Starting at 0 lets the first frame
    // through. Frames at 1000, 1100 and 1260 ms decode, skip (100 < 250) and decode.
    val lastScanMillis = remember { mutableLongStateOf(0L) }
    // Time of the last "invalid code" snackbar, also starting at 0 so the first invalid code is
    // always reported.
    val lastHintMillis = remember { mutableLongStateOf(0L) }
    // Compose-visible mirror of resolving, read only for the overlay; it is written from
    // coroutines on the composition scope, not from the analysis thread.
    val resolvingUi = remember { mutableStateOf(false) }
    // When non-null this text replaces the bottom scanning hint.
    val cameraError = remember { mutableStateOf<String?>(null) }
    // Seeded from the current grant, then updated by the permission result and on every resume;
    // the camera effect is keyed on it.
    val hasPermission = remember { mutableStateOf(hasCameraPermission(context)) }

    // Writing the result into hasPermission re-keys the camera effect, so granting permission
    // binds the camera without leaving the screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // The picker delivers a null Uri when nothing was chosen; a handler is built for each result
    // from the current state holders.
    val albumPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        AlbumPickResultHandler(scanned, scope, snack, resolvingUi, context, resolving, nav, container)(it)
    }

    // Keyed on Unit, so this asks once per entry into composition and only when permission is not
    // already held.
    LaunchedEffect(Unit) {
        if (!hasPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // 从系统设置返回时重新检查相机权限。
    DisposableEffect(lifecycleOwner) {
        // A grant changed in system settings is noticed on resume; a changed value re-keys the
        // camera effect.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasPermission.value = hasCameraPermission(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer and its owner go into the effect's dispose result, so a new owner gets a
        // fresh registration.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The executor is remembered, so this effect starts once and its result is disposed only when
    // the screen leaves composition.
    DisposableEffect(executor) { ExecutorShutdownDisposable(executor) }
    // 有权限时绑定相机（预览 + 分析），离开时解绑。
    DisposableEffect(hasPermission.value, lifecycleOwner) {
        // Keyed on permission and lifecycle owner: a change disposes the previous result first and
        // then runs the camera setup again.
        ScanDisposableEffect(
            context, cameraError, executor, lifecycleOwner, previewView, scanned, resolving, scope,
            lastScanMillis, lastHintMillis, snack, nav, container, resolvingUi,
        )(this) as DisposableEffectResult
    }

    // Shared by both permission states; ImageOnly limits the system picker to images.
    val pickFromAlbum = {
        albumPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // Children draw in order, so the top bar, the resolving overlay and the snackbar host all sit
    // above the camera preview.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (hasPermission.value) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            // The 240 dp frame is only a visual guide; decodeFrame reads the whole frame, not this
            // area.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(240.dp)
                    .border(2.dp, Orange, RoundedCornerShape(16.dp)),
            )
            Column(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A camera start error takes the place of the scanning instruction.
                Text(
                    cameraError.value ?: "将二维码放入框内，即可自动扫描",
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                TextButton(onClick = pickFromAlbum, content = ScanScreenSlots.lambda_3)
            }
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("需要相机权限才能扫码", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text("也可以从相册选择一张二维码图片", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text("授予相机权限", color = Orange, fontSize = 14.sp)
                }
                TextButton(onClick = pickFromAlbum, content = ScanScreenSlots.lambda_4)
            }
        }

        // Placed after the content so it stays visible and clickable over the preview in both
        // states.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { nav.pop() }, content = ScanScreenSlots.lambda_1)
            Text("扫一扫", color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { nav.push(Route.MyQr) }, content = ScanScreenSlots.lambda_2)
        }

        // Drawn after the top bar, so while a target is being resolved the dimmed layer covers it
        // too.
        if (resolvingUi.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Orange)
            }
        }
        // Added last so snackbars appear above the resolving overlay.
        JuziSnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

/**
 * Reads the current grant each call; nothing is cached here.
 */
private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * 相机效果的主体：没有相机权限时什么也不绑定；否则取 CameraProvider，就绪后绑定预览与分析，
 * 离开时解绑。
 */
internal fun onScanEffectDispose(
    context: Context,
    cameraError: MutableState<String?>,
    executor: ExecutorService,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    scanned: AtomicBoolean,
    resolving: AtomicBoolean,
    scope: CoroutineScope,
    lastScanMillis: MutableLongState,
    lastHintMillis: MutableLongState,
    snack: SnackbarHostState,
    nav: Navigator,
    container: AppContainer,
    resolvingUi: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Without permission nothing is bound and the returned result has nothing to release.
    if (!hasCameraPermission(context)) return NoOpDisposable()
    return try {
        // getInstance returns a future; binding happens later in the listener, which runs on the
        // main executor once the provider is ready.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            CameraFutureListener(
                effectScope, future, executor, lifecycleOwner, previewView, scanned, resolving, scope,
                lastScanMillis, lastHintMillis, snack, nav, container, resolvingUi,
            ),
            ContextCompat.getMainExecutor(context),
        )
        // The error is cleared once the listener is registered; a later binding failure is
        // reported by snackbar, not through cameraError.
        cameraError.value = null
        // The effect's result keeps the future so disposal can reach the same provider that was
        // bound.
        CameraUnbindDisposable(effectScope, future)
    } catch (e: Exception) {
        // Reached when getInstance or addListener throws; the bottom text then shows this message
        // instead of the hint.
        cameraError.value = "相机启动失败，请稍后重试"
        NoOpDisposable()
    }
}

/** CameraProvider 就绪：绑定预览与分析（只保留最新帧）到页面生命周期。 */
internal fun onCameraFutureReady(
    effectScope: DisposableEffectScope,
    future: ListenableFuture<ProcessCameraProvider>,
    executor: ExecutorService,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    scanned: AtomicBoolean,
    resolving: AtomicBoolean,
    scope: CoroutineScope,
    lastScanMillis: MutableLongState,
    lastHintMillis: MutableLongState,
    snack: SnackbarHostState,
    nav: Navigator,
    container: AppContainer,
    resolvingUi: MutableState<Boolean>,
) {
    try {
        // The listener runs only after the future completes, so get() returns at once; a failed
        // future throws here and lands in the catch.
        val provider = future.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each decode
        // works on the newest image.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(
            executor,
            ScanFrameAnalyzer(
                scanned, resolving, effectScope, scope, lastScanMillis, lastHintMillis, snack, nav,
                container, resolvingUi,
            ),
        )
        // Clearing every earlier binding, for example one from a previous run of the effect,
        // before binding the preview and analysis use cases together.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    } catch (e: Exception) {
        // Any setup or binding failure becomes a snackbar launched on the composition scope.
        scope.launch { CameraStartFailedSnackbar(snack).show() }
    }
}

/**
 * 分析一帧：已在处理或离上次太近时跳过；识别出本应用的二维码后开始解析目标，其他二维码节流提示。
 * 每一帧都会被关闭，否则 CameraX 不再送帧。
 */
internal fun onScanFrame(
    scanned: AtomicBoolean,
    resolving: AtomicBoolean,
    effectScope: DisposableEffectScope,
    scope: CoroutineScope,
    lastScanMillis: MutableLongState,
    lastHintMillis: MutableLongState,
    snack: SnackbarHostState,
    nav: Navigator,
    container: AppContainer,
    resolvingUi: MutableState<Boolean>,
    proxy: ImageProxy,
) {
    try {
        // Returning here still runs the finally block, so skipped frames are closed too.
        if (scanned.get() || resolving.get()) return
        val now = SystemClock.elapsedRealtime()
        // The timestamp is set before decoding, so frames with no code still count toward the 250
        // ms spacing.
        if (now - lastScanMillis.longValue < SCAN_INTERVAL_MS) return
        lastScanMillis.longValue = now
        // No QR code in this frame: return quietly and wait for the next one.
        val raw = decodeFrame(proxy) ?: return
        // A null result means the code was read but is not one QrUtil recognises as a user, group
        // or orange id.
        val target = QrUtil.parse(raw)
        if (target == null) {
            // Throttled to one hint per 3000 ms: a bad code at 1000 ms shows a hint, the same code
            // at 2500 ms does not, and at 4000 ms it shows again.
            if (now - lastHintMillis.longValue >= INVALID_HINT_INTERVAL_MS) {
                lastHintMillis.longValue = now
                scope.launch { InvalidQrSnackbar(snack).show() }
            }
            return
        }
        // Only the caller that flips resolving from false to true goes on; an album pick already
        // holding the flag wins.
        if (!resolving.compareAndSet(false, true)) return
        // Resolution runs on the composition scope, not on the analysis thread, and the overlay is
        // switched on before it starts.
        scope.launch {
            resolvingUi.value = true
            ScanResolveAction(target, scanned, nav, snack, container, resolving, resolvingUi).resolve()
        }
    } finally {
        proxy.close()
    }
}

/** 用 ZXing 解码一帧的亮度（Y）平面；没有二维码时返回 null。 */
private fun decodeFrame(proxy: ImageProxy): String? {
    // Only the first plane, the luminance (Y) data, is decoded.
    val plane = proxy.planes.firstOrNull() ?: return null
    val buffer = plane.buffer
    val width = proxy.width
    val height = proxy.height
    val rowStride = plane.rowStride
    // Copies all remaining bytes of the plane; this advances the buffer's position.
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    // Rows may be padded; the luminance source reads rowStride bytes per row.
    val dataWidth = if (rowStride > 0) rowStride else width
    // The last row needs only width bytes, not a full stride. With width 640, height 480 and
    // rowStride 704, at least 704 × 479 + 640 = 337856 bytes are required, otherwise there is no
    // result.
    if (bytes.size < dataWidth * (height - 1) + width) return null
    // Crop from (0, 0) at the full image size over data rows of dataWidth bytes, without
    // horizontal reversal.
    val source = PlanarYUVLuminanceSource(bytes, dataWidth, height, 0, 0, width, height, false)
    // A fresh reader per frame, limited to QR_CODE so other barcode formats are not tried.
    val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    return try {
        // decodeWithState uses the hints already set; any ReaderException, such as no code found,
        // yields null.
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    } finally {
        reader.reset()
    }
}

/**
 * 打开扫到的目标（用扫码页替换当前页）：用户直接打开资料；群先看是否已在群里（有群会话或服务端返回
 * 了身份），在则打开群资料，否则进入入群申请；橘子号先查找对应的用户或群。失败时复位标记并提示。
 */
internal suspend fun resolveScan(
    scanned: AtomicBoolean,
    nav: Navigator,
    snack: SnackbarHostState,
    container: AppContainer,
    resolving: AtomicBoolean,
    resolvingUi: MutableState<Boolean>,
    target: QrUtil.Target,
) {
    try {
        // User ids open a profile directly; only orange ids need a lookup, and the user result
        // wins if both a user and a group come back.
        val route: Route? = when (target) {
            is QrUtil.Target.UserId -> Route.UserProfile(target.id)
            is QrUtil.Target.GroupId -> groupRoute(container, target.id)
            is QrUtil.Target.OrangeId -> {
                val result = container.social.lookup(target.value)
                val user = result.user
                val group = result.group
                when {
                    user != null -> Route.UserProfile(user.id)
                    group != null -> {
                        // A local group conversation counts as membership even when the lookup
                        // says otherwise.
                        val conv = container.appState.conversations.value
                            .firstOrNull { it.isGroup() && it.groupId == group.id }
                        // conv?.id may be null here, so GroupInfo can open without a conversation
                        // id.
                        if (group.isMember || conv != null) Route.GroupInfo(group.id, conv?.id)
                        else Route.GroupApply(group.id, group.name, group.prettyId, group.memberCount, group.requestPending)
                    }
                    else -> null
                }
            }
        }
        // Only an orange id with neither a user nor a group reaches null; both flags are released
        // so scanning resumes.
        if (route == null) {
            resolving.set(false)
            resolvingUi.value = false
            snack.showSnackbar("未找到该橘子号")
            return
        }
        // scanned is set before navigating so frames still in flight are dropped; resolving is
        // left true on success.
        scanned.set(true)
        resolvingUi.value = false
        nav.replace(route)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure, including a throwing lookup or group preview, releases both flags and
        // shows the exception message or a fallback.
        resolving.set(false)
        resolvingUi.value = false
        snack.showSnackbar(e.message ?: "识别失败，请重试")
    }
}

/** 群二维码：已在群里打开群资料，否则进入入群申请页。 */
private suspend fun groupRoute(container: AppContainer, groupId: Long): Route {
    // A local group conversation answers the question without asking the server.
    val conv = container.appState.conversations.value.firstOrNull { it.isGroup() && it.groupId == groupId }
    if (conv != null) return Route.GroupInfo(groupId, conv.id)
    // May throw; resolveScan catches it and resets the flags.
    val detail = container.social.groupPreview(groupId)
    // A non-blank role from the server means the user is already in the group, but no local
    // conversation id is known.
    if (detail.myRole.isNotBlank()) return Route.GroupInfo(groupId)
    return Route.GroupApply(groupId, detail.group.name, detail.group.prettyId, detail.group.memberCount)
}

/** 相册选图回调：没选图或正在解析时忽略，否则开始解析图片里的二维码。 */
internal fun onAlbumPicked(
    scanned: AtomicBoolean,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    resolvingUi: MutableState<Boolean>,
    context: Context,
    resolving: AtomicBoolean,
    nav: Navigator,
    container: AppContainer,
    uri: Uri?,
): Any {
    // A null Uri means the picker was closed without a choice.
    if (uri == null) return Unit
    // getAndSet claims the flag; if a camera resolution already holds it, the pick is ignored.
    // scanned is not checked here.
    if (resolving.getAndSet(true)) return Unit
    // The result is Unit when ignored, otherwise the launched Job.
    return scope.launch { AlbumPickerScan(resolving, snack, resolvingUi, context, uri, scanned, nav, container)() }
}

/** 从相册图片中识别出的原始文字；图片无法解码或没有二维码时为 null。 */
internal fun rawQr(context: Context, uri: Uri): String? = RawAlbumDecoder(context, uri).decode()
