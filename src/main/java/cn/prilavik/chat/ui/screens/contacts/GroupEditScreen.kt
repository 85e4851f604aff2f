/*
 * Shows a group's profile edit form and saves it for the group owner or an admin. A LaunchedEffect
 * keyed on groupId loads the group detail through container.social, copies it into the form fields
 * once, then clears the loading flag. The body then chooses a loading, error, missing,
 * not-permitted or form view. The photo picker hands a chosen image to uploadGroupAvatar, which
 * reports the upload flag and new avatar URL back through callbacks. Save validates the fields,
 * calls updateGroup, refreshes conversations, shows a toast and pops the screen; the top-bar
 * button and the searchable switch both trigger it.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CreamCard
import cn.prilavik.chat.ui.components.CreamInput
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CreamBorder
import cn.prilavik.chat.ui.theme.CreamDanger
import cn.prilavik.chat.ui.theme.CreamTextMuted
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun GroupEditScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val state = container.appState
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Read to compare the owner id with the signed-in user's id; a null user leaves only the
    // manager flag to grant editing.
    val user by state.user.collectAsStateWithLifecycle()

    // Last loaded detail; it stays null until the first successful load, and the body uses that
    // null to tell "never loaded" apart from "loaded".
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var initialized by remember { mutableStateOf(false) }

    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf("") }
    var searchable by remember { mutableStateOf(true) }
    var nameError by remember { mutableStateOf<String?>(null) }
    var uploadingAvatar by remember { mutableStateOf(false) }
    // The holder is kept as well as the delegated value because SavingButtonContent takes the
    // State object itself rather than a Boolean.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    suspend fun load(showErrors: Boolean) {
        try {
            val next = container.social.groupDetail(groupId)
            detail = next
            // Fill the form only once so later reloads keep the user's edits.
            if (!initialized) {
                name = next.group.name
                description = next.group.description
                avatar = next.group.avatar
                searchable = next.group.searchable
                initialized = true
            }
            loadError = null
        } catch (e: Exception) {
            // The fallback text is used when the exception carries no message.
            if (showErrors) loadError = e.message ?: "加载失败，请稍后重试"
            // A snackbar appears only when a detail is already on screen; on a failed first load
            // detail is still null, so the error shows in the body view instead.
            if (showErrors && detail != null) {
                snack.showSnackbar(loadError!!)
            }
        }
    }

    LaunchedEffect(groupId) {
        // load catches its own exceptions, so loading is cleared after both success and failure.
        load(showErrors = true)
        loading = false
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            // The current upload flag and avatar are passed as plain values, while the two lambdas
            // are how the helper writes back into this screen's state.
            uploadGroupAvatar(container, uri, snack, uploadingAvatar, avatar,
                onUploadStart = { uploadingAvatar = it },
                onAvatarSet = { avatar = it }
            )
        }
    }

    // A local copy is needed because a delegated var cannot be smart-cast; after the null branch
    // below, the form reads detailValue.group without null checks.
    val detailValue = detail
    // The owner or an admin may edit, matching the profile bar's edit button: either the role
    // reported for this user or a match between the owner id and the signed-in user counts. This
    // stays false until a detail has loaded.
    val isGroupOwner = detailValue?.let { d ->
        d.isManager || (user != null && d.group.ownerId == user!!.id)
    } ?: false

    fun save() {
        // Only the name is trimmed before validation. For example, "  " becomes "" and sets the
        // empty-name error.
        val nextName = name.trim()
        if (nextName.isEmpty()) {
            nameError = "群名称不能为空"
            return
        }
        // The input already truncates to 30 characters, so this check is a second guard on the
        // trimmed value.
        if (nextName.length > 30) {
            nameError = "群名称最多 30 个字"
            return
        }
        // The length is measured before trimming, but the trimmed description is what is sent.
        if (description.length > 200) {
            scope.launch { snack.showSnackbar("群简介最多 200 个字") }
            return
        }
        // Validation runs first, so field errors can appear even when this guard then returns
        // silently; the saving flag also stops a second request while one is in flight.
        if (!isGroupOwner || saving) return

        nameError = null
        saving = true
        scope.launch {
            try {
                container.social.updateGroup(
                    groupId,
                    name = nextName,
                    description = description.trim(),
                    avatar = avatar,
                    searchable = searchable,
                )
                // A failed refresh is swallowed so the update still counts as a success, with a
                // toast and navigation back.
                runCatching { state.refreshConversations() }
                showCreamToast(context, "群资料已更新")
                nav.pop()
            } catch (e: Exception) {
                snack.showSnackbar(e.message ?: "保存失败，请稍后重试")
            } finally {
                // Runs after success or failure, so the button and switch are enabled again.
                saving = false
            }
        }
    }

    PageScaffold(
        title = "编辑群资料",
        onBack = { nav.pop() },
        actions = {
            // Saves name, description, avatar and the searchable switch together.
            if (isGroupOwner) {
                TextButton(onClick = { save() }, enabled = !saving && !uploadingAvatar) {
                    // Renders the label or progress inside the button's RowScope, which is why the
                    // receiver is passed along.
                    SavingButtonContent(savingState).invoke(this)
                }
            }
        },
        snackbarHostState = snack,
    ) { pv ->
        when {
            // Order matters: while loading, nothing else shows. After a failed first load, loading
            // is false, detail is null and loadError is set, so the error text wins over "does not
            // exist".
            loading -> Box(Modifier.fillMaxSize().padding(pv), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            loadError != null && detail == null -> Box(Modifier.fillMaxSize().padding(pv), contentAlignment = Alignment.Center) { Text(loadError ?: "加载失败", color = CreamDanger) }
            // Reached only when loading ended with neither a detail nor an error.
            detailValue == null -> Box(Modifier.fillMaxSize().padding(pv), contentAlignment = Alignment.Center) { Text("群聊不存在") }
            // A loaded group whose user is neither manager nor owner gets a notice instead of the
            // form.
            !isGroupOwner -> Box(Modifier.fillMaxSize().padding(pv), contentAlignment = Alignment.Center) { Text("仅群主和管理员可编辑资料") }
            else -> Column(
                modifier = Modifier.padding(pv).padding(horizontal = 16.dp, vertical = 4.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CreamCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A non-blank avatar URL is drawn as a circular cropped image; otherwise
                        // the shared Avatar component draws a placeholder.
                        if (avatar.isNotBlank()) {
                            AsyncImage(
                                model = avatar,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(56.dp).clip(CircleShape).background(CreamBorder),
                            )
                        } else {
                            // While the name field is blank, the placeholder uses the group's
                            // saved name.
                            Avatar(url = "", name = name.ifBlank { detailValue.group.name }, size = 56.dp, isGroup = true, cornerRadius = 28.dp)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = {
                                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                                enabled = !uploadingAvatar,
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                            ) {
                                Text(if (uploadingAvatar) "上传中…" else "更换头像")
                            }
                            Text("图片会压缩后上传到群资料。", color = CreamTextMuted, fontSize = 11.sp)
                        }
                    }
                }

                CreamCard {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Typing past 30 characters is cut to the first 30, and any edit clears
                        // the name error shown by save.
                        CreamInput(
                            value = name,
                            onValueChange = {
                                name = it.take(30)
                                nameError = null
                            },
                            label = "群名称",
                            placeholder = "请输入群名称",
                            error = nameError,
                            compact = true,
                        )
                        CreamInput(
                            value = description,
                            onValueChange = { description = it.take(200) },
                            label = "群简介",
                            placeholder = "输入群简介（选填）",
                            singleLine = false,
                            compact = true,
                            modifier = Modifier.heightIn(min = 72.dp),
                        )
                        // Counts the untrimmed text, matching the length check in save.
                        Text("${description.length} / 200", color = CreamTextMuted, fontSize = 12.sp, textAlign = TextAlign.End,
                            modifier = Modifier.fillMaxWidth())

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("允许被搜索", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                Text("开启后其他人可通过群号搜索加入。", color = CreamTextMuted, fontSize = 11.sp)
                            }
                            // Toggling saves the whole form at once, including unsaved name and
                            // description edits, and leaves the screen on success. It is disabled
                            // while a save or an avatar upload runs.
                            Switch(
                                checked = searchable,
                                onCheckedChange = {
                                    searchable = it
                                    save()
                                },
                                enabled = !saving && !uploadingAvatar,
                            )
                        }
                    }
                }

                CreamCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row {
                            Text("群号", color = CreamTextMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // A blank group number is shown as a dash; the value is display-only
                            // and never sent in the update.
                            Text(detailValue.group.groupNo.ifBlank { "—" }, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        }
                        Text("群号由系统生成，暂不支持修改。", color = CreamTextMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
