package cn.prilavik.chat.data.state

// Friend request badges
suspend fun refreshFriendBadgesStep(state: AppState) {
    // This delegates to AppState and adds no error handling, so failures reach the caller.
    state.refreshFriendBadges()
}
