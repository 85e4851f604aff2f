/*
 * Stores the theme string exactly as passed under the theme key.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setThemeModeEdit(
    prefs: MutablePreferences,
    normalized: String,
) {
    prefs[SessionManager.KEY_THEME] = normalized
}
