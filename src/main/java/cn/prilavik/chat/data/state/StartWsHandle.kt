/*
 * Passes the incoming text and session token straight to handleWs on AppState.
 */
package cn.prilavik.chat.data.state

internal suspend fun AppState.startWsHandle(text: String, sessionToken: String) {
    handleWs(text, sessionToken)
}
