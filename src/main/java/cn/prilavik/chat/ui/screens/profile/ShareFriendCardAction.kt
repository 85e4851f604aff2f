package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument share action that hands its scope, states and callbacks unchanged to
 * shareFriendCard. It holds the MutableState objects themselves, so the call sees their
 * values at click time.
 */
internal class ShareFriendCardAction(
    private val scope: CoroutineScope,
    private val sharingState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<Long>>,
    private val container: AppContainer,
    private val userId: Long,
    private val onShared: (Int, List<String>) -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val friendsState: MutableState<List<Friend>>,
) : Function0<Unit> {
    override fun invoke() {
        shareFriendCard(
            scope = scope,
            sharing = sharingState,
            selected = selectedState,
            container = container,
            userId = userId,
            onShared = onShared,
            onDismiss = onDismiss,
            context = context,
            friends = friendsState,
        )
    }

}
