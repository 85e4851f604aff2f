package cn.prilavik.chat.data.state

// VIP level names
suspend fun refreshVipLevelNamesStep(state: AppState) {
    // This delegates to AppState; nothing is caught, so errors escape this step.
    state.refreshVipLevelNames()
}
