/*
 * Builds the profile editor. EditProfileScreen keeps every field as a remembered state holder,
 * fills them from the signed-in user and passes them to EditProfileContent. It then shows the
 * avatar-source, email, login-password or payment-password dialog when that dialog's flag is set.
 * An avatar change stays local as a Uri until saveProfile uploads the picked image and then sends
 * the profile update, popping the screen on success. Each security dialog owns its own input state
 * and coroutine scope and reports back through callbacks; paymentPasswordSubmit validates outside
 * composition by reading and writing the holders it is given.
 */
package cn.prilavik.chat.ui.screens.me

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.UpdateMeReq
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 编辑资料：头像（相册 / 拍照）、昵称、签名、地区、性别，以及邮箱、登录密码、支付密码三个安全项的对话框。
 */
@Composable
fun EditProfileScreen(container: AppContainer, nav: Navigator) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Kept as State rather than a plain value, so saveProfile and the effects read the latest user
    // at the moment they run.
    val user = container.appState.user.collectAsStateWithLifecycle()

    // Null means the current avatar is kept. A non-null Uri is a local image: the hero card shows
    // it, and it is uploaded only when the profile is saved.
    val localAvatar = remember { mutableStateOf<Uri?>(null) }
    // These starting values are taken once, at first composition. With no user they are empty
    // strings and gender 0, which the effect below replaces when the user arrives.
    val nickname = remember { mutableStateOf(user.value?.nickname.orEmpty()) }
    val signature = remember { mutableStateOf(user.value?.signature.orEmpty()) }
    val region = remember { mutableStateOf(user.value?.region.orEmpty()) }
    val gender = remember { mutableIntStateOf(user.value?.gender ?: 0) }
    // Guards saveProfile against a second submit while the first one is still running.
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val nicknameError = remember { mutableStateOf<String?>(null) }
    val showEmailDialog = remember { mutableStateOf(false) }
    val showLoginPasswordDialog = remember { mutableStateOf(false) }
    val showPaymentPasswordDialog = remember { mutableStateOf(false) }
    val showAvatarMenu = remember { mutableStateOf(false) }

    // 进入页面时会话里还没有用户的话，等它到来后补一次初值（只补一次，不覆盖已开始的编辑）。
    val seeded = remember { mutableStateOf(user.value != null) }
    // Keyed on the user id, so the effect reruns when the user goes from absent to loaded, but not
    // when other fields of the same user change.
    LaunchedEffect(user.value?.id) {
        val u = user.value
        // Example: entering with no user makes seeded false. When a user arrives, the fields are
        // filled once and seeded becomes true, so later id changes leave the edits alone.
        if (!seeded.value && u != null) {
            seeded.value = true
            nickname.value = u.nickname
            signature.value = u.signature
            region.value = u.region
            gender.intValue = u.gender
        }
    }

    // 拍照写入的文件 Uri；相机返回成功后才作为头像。
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // A null result means the picker was closed without a choice, and the previous selection
    // stays.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) localAvatar.value = uri
    }
    // TakePicture reports only success or failure; the photo was written to cameraUri, so on
    // success that Uri becomes the avatar, and on failure localAvatar is left unchanged.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let { localAvatar.value = it }
    }
    // cameraUri is stored before launching so the result callback can find it. A failure to build
    // the Uri is shown as a snackbar, using the exception's message when it has one.
    fun launchCamera() {
        try {
            val uri = newAvatarPhotoUri(context)
            cameraUri.value = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            scope.launch { snack.showSnackbar(e.message ?: "无法打开相机") }
        }
    }
    // Runs after the system permission prompt; when permission is granted the camera opens
    // straight away, so the user does not have to pick 拍照 a second time.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else scope.launch { showCameraPermissionSnackbar(snack) }
    }

    PageScaffold(title = "编辑资料", onBack = { nav.pop() }, snackbarHostState = snack) { padding ->
        EditProfileContent(
            padding = padding,
            userState = user,
            localAvatarState = localAvatar,
            nicknameState = nickname,
            signatureState = signature,
            regionState = region,
            genderState = gender,
            savingState = saving,
            saveErrorState = saveError,
            nicknameErrorState = nicknameError,
            showEmailDialogState = showEmailDialog,
            showLoginPasswordDialogState = showLoginPasswordDialog,
            showPaymentPasswordDialogState = showPaymentPasswordDialog,
            container = container,
            nav = nav,
            snack = snack,
            scope = scope,
            showAvatarMenuState = showAvatarMenu,
        )
    }

    // Each choice closes the dialog first; the camera path asks for the CAMERA permission only
    // when it is not already granted.
    if (showAvatarMenu.value) {
        AvatarSourceDialog(
            onDismiss = { showAvatarMenu.value = false },
            onAlbum = {
                showAvatarMenu.value = false
                albumLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onCamera = {
                showAvatarMenu.value = false
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCamera()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
        )
    }
    // currentEmail is read from the user when the dialog is composed; onDone closes the dialog and
    // reports success in the snackbar.
    if (showEmailDialog.value) {
        EmailBindDialog(
            container = container,
            currentEmail = user.value?.email.orEmpty(),
            onDismiss = { showEmailDialog.value = false },
            onDone = {
                showEmailDialog.value = false
                scope.launch { snack.showSnackbar("邮箱已更新") }
            },
        )
    }
    if (showLoginPasswordDialog.value) {
        LoginPasswordDialog(container = container, onDismiss = { showLoginPasswordDialog.value = false })
    }
    // hasPassword is true only when a user is present and reports a payment password; a missing
    // user counts as not set.
    if (showPaymentPasswordDialog.value) {
        PaymentPasswordSetupDialog(
            container = container,
            hasPassword = user.value?.hasPaymentPassword == true,
            onDismiss = { showPaymentPasswordDialog.value = false },
            onSaved = { hasNow ->
                showPaymentPasswordDialog.value = false
                scope.launch { showPasswordSetSnackbar(snack, hasNow) }
            },
        )
    }
}

/** 拍照头像写到缓存目录 shared/ 下（FileProvider 已声明该目录）。 */
private fun newAvatarPhotoUri(context: Context): Uri {
    // Creates the shared directory if needed. The file itself is not created here; the camera app
    // writes it through the returned content Uri.
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // A millisecond timestamp in the name gives each capture its own file.
    val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
    // The authority must match the FileProvider declared for this package; getUriForFile throws
    // IllegalArgumentException for a path the provider does not cover, and launchCamera turns that
    // into a snackbar.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * 保存资料：昵称不能为空；有新头像先上传，再提交资料。成功后返回上一页，失败把原因写到 saveError。
 */
internal fun saveProfile(
    scope: CoroutineScope,
    nicknameState: MutableState<String>,
    nicknameErrorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    saveErrorState: MutableState<String?>,
    container: AppContainer,
    snack: SnackbarHostState,
    nav: Navigator,
    userState: State<User?>,
    localAvatarState: MutableState<Uri?>,
    signatureState: MutableState<String>,
    genderState: MutableIntState,
    regionState: MutableState<String>,
) {
    // Returns silently while a save is running, so repeated taps do not start a second upload.
    if (savingState.value) return
    // Only the nickname is checked. "  Tom " is sent as "Tom", while a nickname of only spaces
    // sets nicknameError and stops before any network call.
    val nickname = nicknameState.value.trim()
    if (nickname.isEmpty()) {
        nicknameErrorState.value = "昵称不能为空"
        return
    }
    nicknameErrorState.value = null
    saveErrorState.value = null
    // saving is set before the launch, on the calling thread, so a tap that comes before the
    // coroutine starts already sees it.
    savingState.value = true
    scope.launch {
        try {
            val picked = localAvatarState.value
            // The upload comes first because its returned URL goes into the update request;
            // without a picked image, the user's current avatar is sent back unchanged.
            val avatar = if (picked != null) container.media.uploadAvatar(picked) else userState.value?.avatar
            // A blank or missing avatar is sent as null; signature and region are trimmed, and
            // gender is sent as it is.
            container.auth.updateMe(
                UpdateMeReq(
                    nickname = nickname,
                    avatar = avatar?.takeIf { it.isNotBlank() },
                    signature = signatureState.value.trim(),
                    gender = genderState.intValue,
                    region = regionState.value.trim(),
                )
            )
            // The picked Uri is cleared only after both calls succeed, so a failure keeps the
            // selection for the next attempt.
            localAvatarState.value = null
            savingState.value = false
            nav.pop()
        } catch (e: CancellationException) {
            // Cancellation resets saving and is rethrown, so the coroutine still ends as
            // cancelled.
            savingState.value = false
            throw e
        } catch (e: Exception) {
            // Any other failure, including a failed upload, leaves the screen open with the
            // message in saveError; an exception without a message gets the generic text.
            savingState.value = false
            saveErrorState.value = e.message ?: "保存失败，请稍后重试"
        }
    }
}

/** 资料头卡：当前（或新选的）头像、昵称预览与橘子号；点头像换头像。 */
@Composable
internal fun ProfileHeroCard(user: User?, avatarUri: Uri?, nickname: String, onAvatarClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(18.dp), color = cardWhite, modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(84.dp).clip(CircleShape).clickable(onClick = onAvatarClick),
                contentAlignment = Alignment.Center,
            ) {
                // A freshly picked or captured Uri takes priority over the server avatar, so the
                // preview shows the change before it is saved.
                if (avatarUri != null) {
                    AsyncImage(
                        model = avatarUri,
                        contentDescription = "头像",
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                        modifier = Modifier.size(84.dp).clip(CircleShape),
                    )
                } else {
                    // The avatar's name falls back from the nickname being edited, to the user's
                    // displayName, and then to "橘".
                    Avatar(url = user?.avatar.orEmpty(), name = nickname.ifBlank { user?.displayName ?: "橘" }, size = 84.dp, shape = CircleShape)
                }
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(orange),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CameraAlt, contentDescription = "更换头像", tint = Color.White, modifier = Modifier.size(15.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            // The preview name follows the edited nickname as it is typed; with no user, the VIP
            // level is 0 and pretty is false.
            PremiumName(
                name = nickname.ifBlank { user?.displayName ?: "" },
                vipLevel = user?.activeVipLevel ?: 0,
                pretty = user?.prettyId == true,
                fallback = textMain,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // With no user, user?.orangeId is null, so isNullOrBlank is true and the ID line is
            // skipped.
            if (!user?.orangeId.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text("橘子号 ${user?.orangeId}", color = textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text("点击头像更换", color = textTertiary, fontSize = 11.sp)
        }
    }
}

/** 安全项一行：图标、标题、说明、可选角标（文字 + 颜色），右侧箭头。 */
@Composable
internal fun SecurityRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    badge: Pair<String, Color>?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).background(orangeSoft, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = orange)
        }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 15.sp)
            Spacer(Modifier.height(1.dp))
            Text(subtitle, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // badge.first is the text and badge.second the colour; the pill behind the text uses that
        // colour at 12% alpha.
        if (badge != null) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(badge.second.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(badge.first, color = badge.second, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = textSecondary)
    }
}

@Composable
internal fun SecurityDivider() {
    // The 54dp start inset is SecurityRow's 15dp padding plus the 30dp icon box plus the 9dp
    // spacer, so the line starts under the text column.
    HorizontalDivider(modifier = Modifier.padding(start = 54.dp), thickness = 0.5.dp, color = divider)
}

/**
 * 设置 / 修改支付密码：已设置时需要原密码；新密码须为 6 位数字且两次一致。
 * 成功后回调 onSaved(hasPassword)——hasPassword 为提交前是否已设置，决定提示"已修改"还是"已设置"。
 */
internal fun paymentPasswordSubmit(
    hasPassword: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    oldError: MutableState<String>,
    newPassword: MutableState<String>,
    newError: MutableState<String>,
    confirm: MutableState<String>,
    confirmError: MutableState<String>,
    apiError: MutableState<String>,
    container: AppContainer,
    onSaved: (Boolean) -> Unit,
) {
    // A repeated call is ignored while a save is running.
    if (saving.value) return
    // Every message is cleared first, so only errors from this attempt remain; for each field, an
    // empty string means no error.
    oldError.value = ""
    newError.value = ""
    confirmError.value = ""
    apiError.value = ""
    var ok = true
    // The old password is checked only for being non-blank, and only when one is already set.
    if (hasPassword && oldPassword.value.isBlank()) {
        oldError.value = "请输入原支付密码"
        ok = false
    }
    // The checks do not stop at the first failure, so an old-password error and a new-password
    // error can show together, and the confirmation is compared only when the new password is
    // valid. Example: new "12345" sets only newError, while new "123456" with confirm "123457"
    // sets confirmError.
    if (!PAY_PASSWORD_REGEX.matches(newPassword.value)) {
        newError.value = "支付密码须为 6 位数字"
        ok = false
    } else if (confirm.value != newPassword.value) {
        confirmError.value = "两次输入的密码不一致"
        ok = false
    }
    if (!ok) return
    saving.value = true
    scope.launch {
        try {
            // The old password is sent only when one exists; a first-time setup passes null.
            container.auth.updatePaymentPassword(if (hasPassword) oldPassword.value else null, newPassword.value)
            // saving is reset before onSaved, so the callback runs with the inputs enabled again.
            saving.value = false
            onSaved(hasPassword)
        } catch (e: CancellationException) {
            saving.value = false
            throw e
        } catch (e: Exception) {
            // A server failure goes to apiError, which is shown below the fields, while the field
            // errors stay empty.
            saving.value = false
            apiError.value = e.message ?: "保存失败，请稍后重试"
        }
    }
}

/**
 * matches() needs the whole input to match, so "123456" passes and neither "12345" nor "1234567"
 * does.
 */
private val PAY_PASSWORD_REGEX = Regex("\\d{6}")

@Composable
private fun AvatarSourceDialog(onDismiss: () -> Unit, onAlbum: () -> Unit, onCamera: () -> Unit) {
    // The confirm slot is empty, so picking a row, pressing cancel or dismissing the dialog are
    // the only ways to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardWhite,
        title = { Text("更换头像", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                SecurityRow(Icons.Filled.PhotoLibrary, "从相册选择", "选择一张图片作为头像", null, onAlbum)
                SecurityDivider()
                SecurityRow(Icons.Filled.CameraAlt, "拍照", "使用相机拍摄新头像", null, onCamera)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) } },
    )
}

/** 绑定 / 更换邮箱：开启邮箱验证时需要先发验证码（purpose=bind）。 */
@Composable
private fun EmailBindDialog(
    container: AppContainer,
    currentEmail: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts from the current address. All of this state lives in the dialog and is lost when it
    // closes.
    var email by remember { mutableStateOf(currentEmail) }
    var code by remember { mutableStateOf("") }
    var needCode by remember { mutableStateOf(false) }
    var countdown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Until the config answers, needCode is false and the code field is hidden; if the request
    // fails it stays false, and the address is submitted without a code.
    LaunchedEffect(Unit) {
        needCode = runCatching { container.auth.publicConfig().emailVerificationEnabled }.getOrDefault(false)
    }
    // Keyed on countdown > 0. The key turns true when a successful send sets 60, which starts one
    // loop that counts down once a second. Decrements keep the key true, so the loop is not
    // restarted, and at 0 the send button is enabled again.
    LaunchedEffect(countdown > 0) {
        while (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }
    // Recomputed from the trimmed input on every recomposition; it gates both the send button and
    // the confirm button.
    val emailValid = EMAIL_REGEX.matches(email.trim())

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        containerColor = cardWhite,
        title = {
            Text(if (currentEmail.isBlank()) "绑定邮箱" else "更换邮箱", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input is trimmed and cut to 64 characters as it is typed, and every edit clears
                // the error.
                AppTextField(
                    value = email,
                    onValueChange = { email = it.trim().take(64); error = null },
                    label = "邮箱",
                    keyboardType = KeyboardType.Email,
                    enabled = !saving,
                )
                if (needCode) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Keeps letters and digits, up to 8 characters, even though the keyboard
                        // shown is numeric.
                        AppTextField(
                            value = code,
                            onValueChange = { code = it.filter { c -> c.isLetterOrDigit() }.take(8); error = null },
                            label = "验证码",
                            keyboardType = KeyboardType.Number,
                            enabled = !saving,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Disabled while the address is invalid, during the countdown, while a
                        // send is in flight, or while saving.
                        TextButton(
                            enabled = emailValid && countdown == 0 && !sending && !saving,
                            onClick = {
                                sending = true
                                error = null
                                scope.launch {
                                    try {
                                        // countdown is set only after the request succeeds, so a
                                        // failed send leaves the button available.
                                        container.auth.emailCode(email.trim(), "bind")
                                        countdown = 60
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error = e.message ?: "验证码发送失败"
                                    } finally {
                                        // Runs on success, failure and cancellation alike.
                                        sending = false
                                    }
                                }
                            },
                        ) {
                            Text(if (countdown > 0) "${countdown}s" else "发送验证码", color = orange, fontSize = 13.sp)
                        }
                    }
                }
                error?.let { Text(it, color = danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = emailValid && (!needCode || code.isNotBlank()) && !saving,
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        try {
                            // The code is sent only when verification is on; otherwise null is
                            // sent.
                            container.auth.updateEmail(email.trim(), code.takeIf { needCode })
                            saving = false
                            // saving is reset before onDone, which closes the dialog through the
                            // caller.
                            onDone()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            saving = false
                            error = e.message ?: "邮箱更新失败"
                        }
                    }
                },
            ) { Text(if (saving) "提交中…" else "确定", color = orange, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("取消", color = textSecondary) } },
    )
}

private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/** 修改登录密码：成功后本机会话失效，需用新密码重新登录。 */
@Composable
private fun LoginPasswordDialog(container: AppContainer, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The visibility flags are handed to LoginPasswordVisibilityToggle as MutableState holders;
    // the confirm field follows newVisible and has no toggle of its own.
    val oldVisible = remember { mutableStateOf(false) }
    val newVisible = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        containerColor = cardWhite,
        title = { Text("修改登录密码", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AppTextField(
                    value = old,
                    onValueChange = { old = it.take(32); error = null },
                    label = "原密码",
                    keyboardType = KeyboardType.Password,
                    visualTransformation = if (oldVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { LoginPasswordVisibilityToggle(oldVisible) },
                    enabled = !saving,
                )
                AppTextField(
                    value = new,
                    onValueChange = { new = it.take(32); error = null },
                    label = "新密码（6-32 位）",
                    keyboardType = KeyboardType.Password,
                    visualTransformation = if (newVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { LoginPasswordVisibilityToggle(newVisible) },
                    enabled = !saving,
                )
                AppTextField(
                    value = confirm,
                    onValueChange = { confirm = it.take(32); error = null },
                    label = "确认新密码",
                    keyboardType = KeyboardType.Password,
                    visualTransformation = if (newVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    enabled = !saving,
                )
                Text("修改成功后需要用新密码重新登录", color = textSecondary, fontSize = 12.sp)
                error?.let { Text(it, color = danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    error = when {
                        // The first failing rule wins, in this order. A blank old password is
                        // reported even when the new ones differ, and new == old is checked only
                        // after the length and confirmation checks pass.
                        old.isBlank() -> "请输入原密码"
                        new.length !in 6..32 -> "新密码需 6-32 位"
                        new != confirm -> "两次输入的新密码不一致"
                        new == old -> "新密码不能与原密码相同"
                        else -> null
                    }
                    if (error != null) return@TextButton
                    saving = true
                    scope.launch {
                        try {
                            // expireSessionInNonCancellable runs only after the server accepts the
                            // change; a failure skips it and shows the message.
                            container.auth.changePassword(old, new)
                            expireSessionInNonCancellable(container)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            saving = false
                            error = e.message ?: "修改失败，请稍后重试"
                        }
                    }
                },
            ) { Text(if (saving) "提交中…" else "确认修改", color = orange, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("取消", color = textSecondary) } },
    )
}

/** 设置 / 修改支付密码对话框（6 位数字）。 */
@Composable
private fun PaymentPasswordSetupDialog(
    container: AppContainer,
    hasPassword: Boolean,
    onDismiss: () -> Unit,
    onSaved: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Held as MutableState objects rather than delegated vars, so the same holders can be passed
    // to the submit action and updated outside composition.
    val saving = remember { mutableStateOf(false) }
    val oldPassword = remember { mutableStateOf("") }
    val oldError = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newError = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val confirmError = remember { mutableStateOf("") }
    val apiError = remember { mutableStateOf("") }
    // Remembered per hasPassword, so recompositions reuse one action built from these holders;
    // only a change of hasPassword builds a new one.
    val submit = remember(hasPassword) {
        PaymentPasswordSubmitAction(
            hasPassword, scope, saving, oldPassword, oldError, newPassword, newError,
            confirm, confirmError, apiError, container, onSaved,
        )
    }
    // Keeps only digits, at most six of them: "12a3456789" becomes "123456".
    val digits: (String) -> String = { it.filter { c -> c.isDigit() }.take(6) }

    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        containerColor = cardWhite,
        title = {
            Text(if (hasPassword) "修改支付密码" else "设置支付密码", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The old-password field exists only when a password is already set.
                if (hasPassword) {
                    AppTextField(
                        value = oldPassword.value,
                        onValueChange = { oldPassword.value = digits(it); oldError.value = "" },
                        label = "原支付密码",
                        isPassword = true,
                        keyboardType = KeyboardType.NumberPassword,
                        isError = oldError.value.isNotEmpty(),
                        errorText = oldError.value.ifEmpty { null },
                        enabled = !saving.value,
                    )
                }
                // Editing a field clears only that field's error; apiError stays until the next
                // submit clears it.
                AppTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = digits(it); newError.value = "" },
                    label = "新支付密码（6 位数字）",
                    isPassword = true,
                    keyboardType = KeyboardType.NumberPassword,
                    isError = newError.value.isNotEmpty(),
                    errorText = newError.value.ifEmpty { null },
                    enabled = !saving.value,
                )
                AppTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = digits(it); confirmError.value = "" },
                    label = "确认支付密码",
                    isPassword = true,
                    keyboardType = KeyboardType.NumberPassword,
                    isError = confirmError.value.isNotEmpty(),
                    errorText = confirmError.value.ifEmpty { null },
                    enabled = !saving.value,
                )
                // Like the field errors, apiError uses the empty string to mean no error.
                if (apiError.value.isNotEmpty()) Text(apiError.value, color = danger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = !saving.value) {
                PaymentPasswordButtonLabel(hasPassword, saving)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("取消", color = textSecondary) } },
    )
}
