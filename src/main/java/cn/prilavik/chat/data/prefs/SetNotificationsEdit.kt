/*
 * Saves whether notifications are enabled as a boolean under the notifications key.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setNotificationsEdit(
    prefs: MutablePreferences,
    enabled: Boolean,
) {
    prefs[SessionManager.KEY_NOTIFICATIONS] = enabled
}
