/*
 * Click handler that starts sharing a group: it holds the coroutine scope, the sharing flag, the
 * current selection, the container, the group id, both callbacks, the context and the friend list,
 * and forwards them all to shareGroup in one call.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import kotlinx.coroutines.CoroutineScope

internal class ShareGroupAction(
    private val scope: CoroutineScope,
    private val sharing: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val container: AppContainer,
    private val groupId: Long,
    private val onShared: (Int, List<String>) -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val friends: MutableState<List<Friend>>,
) : () -> Unit {
    override fun invoke() {
        shareGroup(scope, sharing, selected, container, groupId, onShared, onDismiss, context, friends)
    }
}
