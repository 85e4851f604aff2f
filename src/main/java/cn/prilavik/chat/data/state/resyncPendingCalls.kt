/*
 * Resync step that asks the calls container to refresh pending calls.
 */
package cn.prilavik.chat.data.state

/** 重新同步时刷新待接来电 */
suspend fun AppState.resyncPendingCalls() {
    container.calls.refreshPending()
}
