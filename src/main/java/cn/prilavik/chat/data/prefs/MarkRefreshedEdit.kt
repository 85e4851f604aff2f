/*
 * Records the given refresh timestamp, leaving every other session key unchanged.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun markRefreshedEdit(
    prefs: MutablePreferences,
    ts: Long,
) {
    prefs[SessionManager.KEY_LAST_REFRESH] = ts
}
