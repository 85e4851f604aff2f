/*
 * Removes only the token, current user, current id and refresh time, leaving every other key in
 * place.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearSessionPrefs(prefs: MutablePreferences) {
    prefs.remove(SessionManager.KEY_TOKEN)
    prefs.remove(SessionManager.KEY_USER)
    prefs.remove(SessionManager.KEY_CURRENT_USER_ID)
    prefs.remove(SessionManager.KEY_LAST_REFRESH)
}
