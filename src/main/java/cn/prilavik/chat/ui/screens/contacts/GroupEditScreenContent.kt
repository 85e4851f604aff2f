/*
 * Draws the body of a group edit screen and picks one of four states from the loaded detail, the
 * loading flag and the error message. Every editable value lives in a MutableState owned by the
 * caller, so the avatar, basic info and searchable sections read and write those same holders, and
 * the save button passes them on to saveGroup. Each retry calls loadGroup with the same holders in
 * a coroutine launched on the given scope. The save button stays disabled while a save or an
 * avatar upload is running.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import kotlinx.coroutines.launch

/**
 * The caller owns and remembers all of these state holders. Both loadGroup and saveGroup get the
 * same instances that the child sections edit, so any value they write appears in the form on the
 * next recomposition.
 */
@Composable
private fun GroupEditScreenContent(
    padding: PaddingValues,
    detail: GroupDetail?,
    scope: kotlinx.coroutines.CoroutineScope,
    container: cn.prilavik.chat.data.AppContainer,
    groupId: Long,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    snack: androidx.compose.material3.SnackbarHostState,
    detailState: MutableState<GroupDetail?>,
    initialized: MutableState<Boolean>,
    name: MutableState<String>,
    description: MutableState<String>,
    avatarUrl: MutableState<String?>,
    searchable: MutableState<Boolean>,
    isOwner: Boolean,
    appState: cn.prilavik.chat.data.state.AppState,
    context: android.content.Context,
    nav: cn.prilavik.chat.ui.nav.Navigator,
    pickAvatar: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    uploading: MutableState<Boolean>,
    nameError: MutableState<String?>,
    saving: MutableState<Boolean>
) {
        Box(modifier = Modifier
                .fillMaxSize()
                .padding(padding)) {
                // The spinner shows only while no detail exists yet. If a reload starts after a
                // detail has loaded, for example with loading true and detail non-null, the form
                // branch below wins and stays on screen.
                if (loading.value && detail == null) {
                    LoadingState()
                } else if (error.value != null && detail == null) {
                    // The `!!` cannot throw here, because the condition just checked that
                    // error.value is not null. Copying it into msg keeps one value for the
                    // ErrorState call.
                    val msg = error.value!!
                    ErrorState(msg) {
                        // The retry lambda runs outside composition, so the suspend loadGroup call
                        // has to be launched on the scope passed in rather than called directly.
                        scope.launch {
                            loadGroup(container, groupId, loading, error, snack, detailState, initialized, name, description, avatarUrl, searchable)
                        }
                    }
                } else if (detail != null) {
                    // verticalScroll comes before the horizontal padding, so the 14.dp inset
                    // applies to the scrolling content and the background fills the full width.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(bg)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(modifier = Modifier.height(14.dp))
                        if (!isOwner) {
                            androidx.compose.material3.Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = cardWhite
                            ) {}
                            Spacer(modifier = Modifier.height(12.dp))
                        }
                        androidx.compose.material3.Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = cardWhite
                        ) {
                            // The section receives the shared avatarUrl, name and uploading
                            // holders together with the picker launcher, so an avatar it sets is
                            // the one saveGroup sends later.
                            AvatarSection(
                                isOwner = isOwner,
                                pickAvatar = pickAvatar,
                                avatarUrl = avatarUrl,
                                name = name,
                                uploading = uploading
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        androidx.compose.material3.Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = cardWhite
                        ) {
                            // nameError is passed down along with name, so a validation message
                            // set during saveGroup can show in this section.
                            BasicInfoSection(
                                isOwner = isOwner,
                                name = name,
                                nameError = nameError,
                                description = description
                            )

                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        androidx.compose.material3.Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = cardWhite
                        ) {
                            // This section gets isOwner just like the sections above, so each
                            // section decides for itself how non-owners see it.
                            SearchableSection(
                                isOwner = isOwner,
                                searchable = searchable
                            )
                        }
                        // Only owners get the save button, so non-owners cannot trigger saveGroup
                        // from this screen.
                        if (isOwner) {
                            Spacer(modifier = Modifier.height(20.dp))
                            // The button is disabled while saving is true or uploading is true.
                            // This means a save cannot start before an avatar upload finishes, and
                            // a second tap cannot start another save while one is running.
                            PrimaryButton(
                                text = "保存",
                                onClick = {
                                    saveGroup(
                                        scope = scope,
                                        isOwner = isOwner,
                                        name = name,
                                        nameError = nameError,
                                        description = description,
                                        snack = snack,
                                        saving = saving,
                                        container = container,
                                        groupId = groupId,
                                        context = context,
                                        nav = nav,
                                        avatarUrl = avatarUrl,
                                        searchable = searchable,
                                        appState = appState
                                    )
                                },
                                enabled = !saving.value && !uploading.value,
                                loading = saving.value,
                            )
                        }
                        // This trailing space keeps the last card or the button clear of the
                        // bottom edge when the column is scrolled to the end.
                        Spacer(modifier = Modifier.height(28.dp))
                    }
                } else {
                    // This branch is reached when loading is false, error is null and detail is
                    // null. The fallback "加载失败" then supplies a message, because ErrorState needs
                    // one.
                    val msg = error.value ?: "加载失败"
                    ErrorState(msg) {
                        scope.launch {
                            loadGroup(container, groupId, loading, error, snack, detailState, initialized, name, description, avatarUrl, searchable)
                        }
                    }
                }
            }
}
