package cn.prilavik.chat.data.state

// Moments timeline first page
suspend fun refreshMomentsStep(state: AppState) {
    // The null first argument with 20 requests the first page; the result is dropped here.
    state.container.moments.moments(null, 20)
}
