/*
 * Wraps openUrl from the me screen as a (String) -> Unit, forwarding the captured context, scope
 * and snackbar with each tapped link.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import cn.prilavik.chat.ui.screens.me.openUrl

import kotlinx.coroutines.CoroutineScope

// 打开消息里的链接
internal class OpenUrlRef(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(p: String) = openUrl(context, scope, snack, p)
}
