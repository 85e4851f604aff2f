/*
 * Fetches friends from the container's social service and keeps no result; any exception reaches
 * the caller.
 */
package cn.prilavik.chat.data.state

// Friend list
suspend fun refreshFriendsStep(state: AppState) {
    state.container.social.friends()
}
