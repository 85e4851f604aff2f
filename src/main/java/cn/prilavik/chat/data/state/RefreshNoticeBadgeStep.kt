/*
 * Hands the work to the app state's notice-badge refresh and adds nothing else.
 */
package cn.prilavik.chat.data.state

// Notice badge
suspend fun refreshNoticeBadgeStep(state: AppState) {
    state.refreshNoticeBadge()
}
