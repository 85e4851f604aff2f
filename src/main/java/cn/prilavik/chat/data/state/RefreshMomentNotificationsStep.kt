/*
 * Hands the work to the app state's own moment-notification refresh and adds nothing else.
 */
package cn.prilavik.chat.data.state

// Moment notifications
suspend fun refreshMomentNotificationsStep(state: AppState) {
    state.refreshMomentNotifications()
}
