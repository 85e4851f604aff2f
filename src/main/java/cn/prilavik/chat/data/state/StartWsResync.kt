/*
 * Suspending pass-through that runs resync for the given session token.
 */
package cn.prilavik.chat.data.state

internal suspend fun AppState.startWsResync(sessionToken: String) {
    resync(sessionToken)
}
