package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.theme.cardWhite

/**
 * The load reruns whenever userId changes.
 */
@Composable
fun ShareFriendCardDialog(
    container: AppContainer,
    userId: Long,
    onDismiss: () -> Unit,
    onShared: (Int, List<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var maxCount by remember { mutableStateOf(10) }
    var sharing by remember { mutableStateOf(false) }
    // Load the share limit first, then the friend list without the user being shared.
    LaunchedEffect(userId) {
        // A failed config call keeps the default limit of 10. A loaded limit is clamped to 1..50,
        // so 0 becomes 1 and 80 becomes 50.
        runCatching { container.wallet.publicConfig() }
            .onSuccess { maxCount = it.groupShareMaxCount.coerceIn(1, 50) }
        // This runs even if the config call failed. On failure the list keeps its previous value,
        // and the exception message or a fixed fallback text is shown.
        runCatching { container.social.friends() }
            .onSuccess { friends = it.filter { item -> item.user.id != userId }; error = null }
            .onFailure { error = it.message ?: "加载好友失败" }
        // Cleared whether or not either call succeeded, so the dialog never stays in the loading
        // state.
        loading = false
    }
    // The dialog cannot be dismissed while a share is in progress.
    Dialog(
        onDismissRequest = { if (sharing) Unit else onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !sharing, dismissOnClickOutside = !sharing),
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = cardWhite) {
            ShareFriendCardContent(
                context = context,
                loading = loading,
                error = error,
                friends = friends,
                selected = selected,
                onSelectedChange = { selected = it },
                maxCount = maxCount,
                onDismiss = onDismiss,
                scope = scope,
                container = container,
                userId = userId,
                onShared = onShared,
                sharing = sharing,
                onSharingChange = { sharing = it },
            )
        }
    }
}
