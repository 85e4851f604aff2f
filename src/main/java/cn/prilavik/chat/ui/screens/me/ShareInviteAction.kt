/*
 * Adapts shareInvite to a Function0<Unit> by capturing the summary state, the Android context, the
 * scope and the snackbar. Every invoke forwards them to shareInvite without change.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.InviteSummary

import kotlinx.coroutines.CoroutineScope

internal class ShareInviteAction(
    private val summary: MutableState<InviteSummary?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : Function0<Unit> {
    override fun invoke() = shareInvite(
        summary = summary,
        context = context,
        scope = scope,
        snack = snack,
    )
}
