/*
 * Builds the create-group form and its member picker as one Compose screen: CreateGroupScreen owns
 * every piece of state and hands the same MutableState objects to createGroup, toggle and
 * handleResult, so changes made there show up on the next recomposition. Friends load once, while
 * the group-type options are rebuilt from the public membership config and the groups the user
 * owns whenever the user id changes. The resolved option's member limit drives both the counter
 * and the checks in toggle and createGroup. A camera avatar passes through a permission request,
 * then handleResult creates a cache-file Uri, and TakePicture success copies that Uri into
 * localAvatar.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CreamCard
import cn.prilavik.chat.ui.components.CreamInput
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/** 群类型及其中文名，顺序即选择器里的顺序。 */
private val GroupTypes = listOf("normal" to "普通群", "super" to "超级群", "supreme" to "至尊群")

/**
 * 创建群聊：群头像（相册 / 拍照）、群名、简介、群类型，再从好友里勾选成员。
 * 成员上限与可建群数按当前会员等级（公开配置的 membershipLimits）计算，创建者本人计入人数。
 */
@Composable
fun CreateGroupScreen(container: AppContainer, navigator: Navigator) {
    // Null until a user is present; its id keys the options effect below, and loadGroupTypeOptions
    // treats null as level 0 with no owned groups.
    val me by container.appState.user.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These use remember, not rememberSaveable, so form text, avatar, selection and loaded friends
    // are lost if the activity is recreated; only optionType survives that.
    val name = remember { mutableStateOf("") }
    val nameError = remember { mutableStateOf<String?>(null) }
    val description = remember { mutableStateOf("") }
    val localAvatar = remember { mutableStateOf<Uri?>(null) }
    val showAvatarMenu = remember { mutableStateOf(false) }
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val creating = remember { mutableStateOf(false) }
    // Starts as the single unlimited normal option so the selector and limits have a value before
    // the config request finishes.
    var options by remember { mutableStateOf(listOf(unlimitedGroupTypeOption())) }
    var optionType by rememberSaveable { mutableStateOf("normal") }
    // Falls back to the first option when the saved type is absent, e.g. optionType "super" while
    // options is still the one-element default resolves to the normal option.
    val option = options.firstOrNull { it.type == optionType } ?: options.first()

    // Zero means no limit, for both this screen and toggle.
    val memberLimit = option.memberLimit
    // 创建者本人也占一个名额。
    val selectedTotal = selected.value.size + 1
    // Example with limit 3: two friends selected gives total 3, which is allowed; three friends
    // gives 4 > 3, so overLimit is true.
    val overLimit = memberLimit > 0 && selectedTotal > memberLimit
    // Keeps friend-list order; a selected id whose friend is no longer in the list is not shown
    // here but is still sent by createGroup.
    val selectedFriends = friends.value.filter { it.user.id in selected.value }

    // 拍照写入的文件 Uri；相机返回成功后才作为头像。
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and leaves the current avatar unchanged.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) localAvatar.value = uri
    }
    // cameraUri was filled before the camera started; a failed or cancelled shot keeps the
    // previous avatar, though the new Uri stays in cameraUri.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let { localAvatar.value = it }
    }
    // Its callback receives the same scope, context, camera launcher, Uri state and snackbar host
    // that handleResult takes.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        CreateGroupScreenResultCallback(scope, context, cameraLauncher, cameraUri, snack),
    )

    // Unit key: runs once per time this screen enters composition; retries go through the error
    // state's button instead.
    LaunchedEffect(Unit) { loadCreateGroupFriends(loading, error, container, friends) }
    // Reruns when the user id changes, including the first switch from null to a real id.
    LaunchedEffect(me?.id) {
        options = loadGroupTypeOptions(container, me)
        // 之前选的类型不可用时，落到第一个可用的类型。
        if (options.none { it.type == optionType && it.enabled }) {
            options.firstOrNull { it.enabled }?.let { optionType = it.type }
        }
    }

    PageScaffold(
        title = "创建群聊",
        onBack = { navigator.pop() },
        snackbarHostState = snack,
        bottomBar = {
            CreateGroupScreenContent(
                overLimit, selectedTotal, memberLimit, scope, option, container, navigator,
                creating, name, nameError, selected, snack, localAvatar, description,
            )()
        },
    ) { padding ->
        val content = CreateGroupItemContent(friends.value, memberLimit, scope, selected, snack)
        // The bottom padding adds the scaffold's bottom-bar height plus 16dp so the last friend
        // row can scroll clear of the bar.
        LazyColumn(
            Modifier.fillMaxSize().background(bg),
            contentPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 16.dp),
        ) {
            item(key = "form") { CreateGroupFormItem(name, nameError, description, localAvatar, showAvatarMenu)(this) }
            item(key = "type") {
                // Passes the resolved option's type rather than raw optionType, so the check mark
                // matches the option whose limits are in force.
                GroupTypeSelector(options = options, selectedType = option.type, onSelect = { optionType = it.type })
            }
            item(key = "members-title") {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("选择群成员", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // E.g. "3/50 人（含自己）" with a limit, or "3 人（含自己）" when memberLimit is 0.
                    Text(
                        if (memberLimit > 0) "$selectedTotal/$memberLimit 人（含自己）" else "$selectedTotal 人（含自己）",
                        color = if (overLimit) cn.prilavik.chat.ui.theme.danger else textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            if (selectedFriends.isNotEmpty()) {
                item(key = "selected-row") {
                    // Removing a chip only drops the id; removal is allowed even when over the
                    // limit.
                    val chips = SelectedMembersItemContent(selectedFriends) { f -> selected.value = selected.value - f.user.id }
                    LazyRow(
                        Modifier.fillMaxWidth().background(cardWhite).padding(vertical = 8.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Rows are keyed by user id so chips keep their identity as others are
                        // removed.
                        items(
                            count = selectedFriends.size,
                            key = { i -> selectedFriends[i].user.id },
                            contentType = SelectedMembersContentTypeLambda(SelectedMembersNullKeyLambda, selectedFriends),
                        ) { i -> chips(this, i) }
                    }
                }
            }
            when {
                // Order matters: loading wins, and an error replaces the list only when no friends
                // are loaded, so a failed retry keeps an already-shown list.
                loading.value -> item(key = "loading") { Box(Modifier.fillMaxWidth().height(160.dp)) { LoadingState() } }
                error.value != null && friends.value.isEmpty() -> item(key = "error") {
                    Box(Modifier.fillMaxWidth().height(200.dp)) {
                        // The retry runs in the screen's scope and reuses the same state holders
                        // as the first load.
                        ErrorState(error.value.orEmpty(), { scope.launch { loadCreateGroupFriends(loading, error, container, friends) } })
                    }
                }
                // With no friends the form still works; createGroup would then send an empty
                // member list.
                friends.value.isEmpty() -> item(key = "empty") {
                    EmptyState(
                        icon = Icons.Outlined.People,
                        title = "还没有好友",
                        subtitle = "也可以先建群，之后再邀请好友",
                        actionText = "添加好友",
                        onAction = { navigator.push(Route.AddFriend) },
                    )
                }
                else -> items(
                    count = friends.value.size,
                    key = { i -> friends.value[i].user.id },
                    contentType = CreateGroupContentTypeLambda(CreateGroupNullKeyLambda, friends.value),
                ) { i -> content(this, i) }
            }
        }
    }

    if (showAvatarMenu.value) {
        AlertDialog(
            onDismissRequest = { showAvatarMenu.value = false },
            title = { Text("设置群头像", fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    AvatarSourceRow(Icons.Filled.PhotoLibrary, "从相册选择") {
                        showAvatarMenu.value = false
                        // Restricts the system picker to images.
                        albumLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    AvatarSourceRow(Icons.Filled.CameraAlt, "拍照") {
                        showAvatarMenu.value = false
                        // The camera is not started here; it starts only from the permission
                        // result callback.
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showAvatarMenu.value = false }) { Text("取消", color = textSecondary) }
            },
            containerColor = cardWhite,
        )
    }
}

/**
 * 校验后创建群：群名不能为空（最长 30 字在输入时已截断）；超出人数上限或类型不可用时只提示。
 * 有本地头像先上传，建群后刷新会话列表并直接进入群聊（替换本页）。
 */
internal fun createGroup(
    scope: CoroutineScope,
    overLimit: Boolean,
    option: GroupTypeOption,
    creating: MutableState<Boolean>,
    name: MutableState<String>,
    nameError: MutableState<String?>,
    selected: MutableState<Set<Long>>,
    snack: SnackbarHostState,
    container: AppContainer,
    navigator: Navigator,
    localAvatar: MutableState<Uri?>,
    description: MutableState<String>,
) {
    // Guards against a second tap while a request runs; creating is set before the coroutine
    // starts, so a quick double tap is rejected synchronously.
    if (creating.value) return
    // Validation and the request both use the trimmed name, so "  a  " is sent as "a" and an
    // all-blank name is rejected.
    val groupName = name.value.trim()
    if (groupName.isEmpty()) {
        nameError.value = "请输入群名称"
        return
    }
    // Length counts UTF-16 chars of the trimmed text, so 31 chars fails even if the input shows 30
    // plus spaces.
    if (groupName.length > 30) {
        nameError.value = "群名称最多 30 个字"
        return
    }
    if (!option.enabled) {
        // A blank hint falls back to a generic message naming the type label.
        scope.launch { snack.showSnackbar(option.hint.ifBlank { "当前不能创建${option.label}" }) }
        return
    }
    if (overLimit) {
        scope.launch { snack.showSnackbar("${option.label}最多 ${option.memberLimit} 人（含自己），请减少成员") }
        return
    }
    // Set before launching; the finally block below resets it on success, failure or cancellation.
    creating.value = true
    scope.launch {
        try {
            // Upload comes first; if it throws, no group is created and the message goes to the
            // snackbar.
            val avatar = localAvatar.value?.let { container.media.uploadAvatar(it) }
            // memberIds holds only selected friends; the creator is counted in the UI limit but is
            // not in this list.
            val result = container.social.createGroup(
                name = groupName,
                memberIds = selected.value.toList(),
                avatar = avatar,
                description = description.value.trim(),
                groupType = option.type,
            )
            // A refresh failure is swallowed so the new chat still opens.
            runCatching { container.appState.refreshConversations() }
            // replace instead of push, so going back from the chat skips this form.
            navigator.replace(Route.Chat(result.conversation.id))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as a creation error.
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "创建群聊失败，请稍后重试")
        } finally {
            creating.value = false
        }
    }
}

/**
 * 勾选 / 取消一个好友。已选的直接取消；未选时若加上他会超过人数上限（创建者占一位），只提示不加入。
 */
internal fun toggle(
    memberLimit: Int,
    scope: CoroutineScope,
    selected: MutableState<Set<Long>>,
    snack: SnackbarHostState,
    friend: Friend,
) {
    // Selection is tracked by user id, so the same friend cannot be counted twice.
    val id = friend.user.id
    when {
        id in selected.value -> selected.value = selected.value - id
        // The creator takes a place: limit 3 with one selected gives 1 + 1 < 3, so a second is
        // added (total 3); with two selected, 2 + 1 >= 3 blocks the third.
        memberLimit > 0 && selected.value.size + 1 >= memberLimit ->
            scope.launch { snack.showSnackbar("最多 $memberLimit 人（含自己）") }
        else -> selected.value = selected.value + id
    }
}

/**
 * 相机权限结果：允许时在缓存目录建一个文件交给相机写入，Uri 记在 state 里；拒绝时提示。
 * launcher 是 TakePicture 的启动器，state 是 MutableState<Uri?>。
 */
@Suppress("UNCHECKED_CAST")
internal fun handleResult(
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<*, *>,
    state: MutableState<*>,
    snack: SnackbarHostState,
    granted: Boolean,
) {
    // Denied permission shows a message and never starts the camera.
    if (!granted) {
        scope.launch { showCameraPermissionSnackbar(snack) }
        return
    }
    try {
        // mkdirs' result is not checked; a missing directory would surface later as a camera or
        // provider error.
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val file = File(dir, "group_avatar_${System.currentTimeMillis()}.jpg")
        // FileProvider throws if the authority or the cache path is not configured for it, which
        // lands in the catch below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        (state as MutableState<Uri?>).value = uri
        (launcher as ManagedActivityResultLauncher<Uri, Boolean>).launch(uri)
    } catch (e: Exception) {
        // Any failure here, including the unchecked casts, becomes a snackbar and the camera does
        // not open.
        scope.launch { snack.showSnackbar(e.message ?: "无法打开相机") }
    }
}

/**
 * 按当前会员等级算出每种群类型：可建数、已建数（我当群主的群）、人数上限。
 * 配置里没有任何等级限制或配置取不到时，只给一个不限人数的普通群。
 */
private suspend fun loadGroupTypeOptions(container: AppContainer, me: User?): List<GroupTypeOption> {
    // Any non-cancellation failure of the config request becomes null and leads to the unlimited
    // fallback.
    val config = try {
        container.wallet.publicConfig()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
    // No config or no levels means a single enabled normal group with no member limit.
    if (config == null || config.membershipLimits.levels.isEmpty()) return listOf(unlimitedGroupTypeOption())
    // A null user or no active VIP level is looked up as level 0.
    val limit = config.membershipLimits.forLevel(me?.activeVipLevel ?: 0)
    // Keeps only groups owned by this user; a failed request counts as zero owned, which can
    // enable types that are actually full.
    val owned = try {
        container.social.myGroups().filter { me != null && it.ownerId == me.id }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
    // One option per GroupTypes entry, in that order, so the selector always lists normal, super,
    // supreme here.
    return GroupTypes.map { (type, label) ->
        val maxCount = limit.groupCount(type)
        // Counts owned groups by exact type string; types outside GroupTypes are ignored.
        val used = owned.count { it.groupType == type }
        val memberLimit = limit.groupMemberLimit(type)
        GroupTypeOption(
            type = type,
            label = label,
            description = if (memberLimit > 0) "最多 $memberLimit 人" else "人数不限",
            enabled = maxCount > 0 && used < maxCount,
            usedCount = used,
            maxCount = maxCount,
            memberLimit = memberLimit,
            hint = when {
                // Checked first: a type the level allows zero of reads as not allowed rather than
                // full; e.g. maxCount 2 and used 2 gives "已创建 2/2 个，已达上限" and disabled.
                maxCount <= 0 -> "当前会员等级不能创建$label"
                used >= maxCount -> "已创建 $used/$maxCount 个，已达上限"
                else -> "已创建 $used/$maxCount 个"
            },
        )
    }
}

/**
 * maxCount 0 here does not disable it because enabled is set directly; the blank hint means the
 * selector shows no hint line.
 */
private fun unlimitedGroupTypeOption() = GroupTypeOption(
    type = "normal",
    label = "普通群",
    description = "人数不限",
    enabled = true,
    usedCount = 0,
    maxCount = 0,
    memberLimit = 0,
    hint = "",
)

/** 群资料卡：头像（点开来源菜单）+ 群名 + 简介。 */
@Composable
internal fun GroupFormCard(
    name: String,
    nameError: String?,
    onNameChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    localAvatar: Uri?,
    onPickAvatar: () -> Unit,
) {
    // The avatar box only calls onPickAvatar; the caller decides what the tap does.
    CreamCard(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)).background(orangeSoft).clickable(onClick = onPickAvatar),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the local Uri straight away; nothing is uploaded until createGroup runs.
                if (localAvatar != null) {
                    AsyncImage(
                        model = localAvatar,
                        contentDescription = "群头像",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(Icons.Filled.CameraAlt, contentDescription = "设置群头像", tint = orange, modifier = Modifier.size(26.dp))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("群头像", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("点击从相册选择或拍照", color = textSecondary, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Text reaches onNameChange unchanged here; createGroup still checks the 30-char rule.
        CreamInput(
            value = name,
            onValueChange = onNameChange,
            label = "群名称",
            placeholder = "最多 30 个字",
            error = nameError,
        )
        Spacer(Modifier.height(10.dp))
        CreamInput(
            value = description,
            onValueChange = onDescriptionChange,
            label = "群简介（选填）",
            placeholder = "最多 200 个字",
            singleLine = false,
        )
    }
}

/** 群类型选择：每种类型一行，显示上限与已建数；不可用的置灰不可点。 */
@Composable
private fun GroupTypeSelector(options: List<GroupTypeOption>, selectedType: String, onSelect: (GroupTypeOption) -> Unit) {
    CreamCard(Modifier.padding(horizontal = 14.dp)) {
        Text("群类型", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // Disabled rows get no click handler, but a disabled type can still show as selected if
        // the screen's fallback left it chosen.
        options.forEach { opt ->
            val isOn = opt.type == selectedType
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .then(if (isOn) Modifier.border(1.dp, orange, RoundedCornerShape(12.dp)) else Modifier)
                    .clickable(enabled = opt.enabled) { onSelect(opt) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isOn) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = null,
                    tint = if (isOn) orange else textSecondary.copy(alpha = if (opt.enabled) 1f else 0.4f),
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${opt.label} · ${opt.description}",
                        color = if (opt.enabled) textMain else textSecondary,
                        fontSize = 14.sp,
                    )
                    // Blank hints, such as the unlimited fallback's, produce no second line.
                    if (opt.hint.isNotBlank()) {
                        Text(opt.hint, color = textSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** 可勾选的好友行。 */
@Composable
internal fun FriendSelectRow(friend: Friend, selected: Boolean, onClick: () -> Unit) {
    // The whole row toggles; the caller decides whether the friend is really added.
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = if (selected) "已选" else "未选",
            tint = if (selected) orange else textSecondary,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(12.dp))
        Avatar(friend.user.avatar, friend.displayName, 40.dp, cornerRadius = 11.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            PremiumName(
                name = friend.displayName,
                vipLevel = friend.user.activeVipLevel,
                pretty = friend.user.prettyId,
                fontSize = 15.sp,
            )
            Text(
                "橘子号 ${friend.user.orangeId}",
                color = textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The 98dp inset is 14 padding + 22 icon + 12 gap + 40 avatar + 10 gap, so the divider starts
    // under the name column.
    HorizontalDivider(Modifier.padding(start = 98.dp), thickness = 0.5.dp, color = divider)
}

/**
 * Icon-and-text row for one avatar source in the dialog.
 */
@Composable
private fun AvatarSourceRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = orange, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(text, color = textMain, fontSize = 15.sp)
    }
}
