/*
 * Wraps the password-change session expiry in withContext(NonCancellable) and returns its result.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 在 NonCancellable 上下文中执行会话失效，
 * 调用方协程被取消时也不会中断会话清除。
 */
internal suspend fun expireSessionInNonCancellable(container: AppContainer) =
    withContext(NonCancellable) {
        // Caller cancellation surfaces only at a later suspension point, after expiry returns.
        expireSessionOnPasswordChange(container)
    }
