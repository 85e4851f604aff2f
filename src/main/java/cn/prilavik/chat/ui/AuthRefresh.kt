/*
 * Runs an auth refresh and drops any ordinary exception it throws.
 */
package cn.prilavik.chat.ui

import cn.prilavik.chat.data.AppContainer

import java.util.concurrent.CancellationException

internal suspend fun refreshAuth(container: AppContainer) {
    try {
        container.auth.refresh()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine still stops it.
        throw e
    } catch (e: Exception) {
        // A failed refresh is ignored here
    }
}
