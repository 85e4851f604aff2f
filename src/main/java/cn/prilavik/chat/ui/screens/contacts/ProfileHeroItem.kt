/*
 * Renders a group's profile header item, giving ProfileHeroCard the held GroupDetail and a
 * remembered copy action built from the context, scope, detail state and snackbar host.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.GroupDetail

import kotlinx.coroutines.CoroutineScope

internal class ProfileHeroItem(
    private val data: GroupDetail,
    private val context: Context,
    private val scope: CoroutineScope,
    private val detail: MutableState<GroupDetail?>,
    private val snack: SnackbarHostState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The copy action is rebuilt only when the context or scope changes
        val onCopy = remember(context, scope) { CopyGroupNoAction(context, scope, detail, snack) }
        ProfileHeroCard(data, onCopy)
    }

}
