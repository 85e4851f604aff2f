/*
 * Wraps openSystemSettings as a no-argument function object, capturing the context, scope and
 * snackbar host for use wherever a () -> Unit is expected.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

/** 权限管理页：打开系统设置 */
class PermissionManageOpenSettingsAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : () -> Unit {
    override fun invoke() { openSystemSettings(context, scope, snack) }
}
