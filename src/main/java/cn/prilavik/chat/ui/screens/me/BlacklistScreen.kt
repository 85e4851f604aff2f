/*
 * Shows the user's blocked accounts and lets them unblock one after a confirmation step. The
 * screen keeps the list, a loading flag, an error message and the user awaiting confirmation in
 * remembered state. load fills these from container.social.blockedUsers, and the when block picks
 * the loading, error, empty or list view from them. Tapping unblock on a row only records that
 * user in pendingUnblock, which opens ConfirmDialog. Confirming calls unblockUser and then removes
 * that user from the local list without reloading.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.bg
import kotlinx.coroutines.launch

@Composable
fun BlacklistScreen(container: AppContainer, nav: Navigator) {
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<User>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val pendingUnblock = remember { mutableStateOf<User?>(null) }

    // On success, load replaces the list and clears the error. On failure, it keeps the previous
    // list and stores the exception message or a fallback. The finally block clears loading in
    // both cases, so the spinner cannot stay up.
    suspend fun load() {
        try {
            users.value = container.social.blockedUsers()
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "加载黑名单失败"
        } finally {
            loading.value = false
        }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    PageScaffold(
        title = "黑名单管理",
        onBack = { nav.pop() },
        snackbarHostState = snack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(bg), contentAlignment = Alignment.TopStart) {
            when {
                loading.value -> LoadingState()
                // The error view appears only when no users are held. A failed reload with earlier
                // results falls through to the list instead.
                error.value != null && users.value.isEmpty() -> {
                    ErrorState(message = error.value ?: "加载黑名单失败", onRetry = {
                        scope.launch {
                            // Setting loading before the retry makes the when show LoadingState
                            // meanwhile, and load resets it in finally.
                            loading.value = true
                            load()
                        }
                    })
                }
                users.value.isEmpty() -> {
                    EmptyState(
                        icon = Icons.Filled.Block,
                        title = "黑名单为空",
                        description = "拉黑后对方将无法给你发消息，可在这里解除"
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    // Keying rows by id keeps each row's state with its user when another row is
                    // removed.
                    items(users.value, key = { it.id }) { user ->
                        // Asks for confirmation before unblocking
                        BlacklistItem(user, onUnblock = { pendingUnblock.value = user })
                    }
                }
            }
        }
    }

    // The dialog shows while a user is pending. Both buttons clear it first, so the dialog closes
    // before the network call finishes.
    pendingUnblock.value?.let { user ->
        ConfirmDialog(
            title = "解除黑名单",
            description = "解除后，对方可以重新给你发消息或添加你为好友。",
            confirmText = "解除",
            destructive = true,
            onConfirm = {
                pendingUnblock.value = null
                scope.launch {
                    try {
                        container.social.unblockUser(user.id)
                        // The user leaves the list only if unblockUser returns without throwing.
                        // Every entry sharing that id is filtered out.
                        users.value = users.value.filterNot { it.id == user.id }
                        snack.showSnackbar("已解除黑名单")
                    } catch (e: Exception) {
                        snack.showSnackbar(e.message ?: "解除失败，请稍后重试")
                    }
                }
            },
            onDismiss = { pendingUnblock.value = null },
        )
    }
}
