/*
 * Stores a new login by writing the token, the user as JSON and that user's id as current id.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import cn.prilavik.chat.data.model.User

internal suspend fun saveSessionEdit(
    prefs: MutablePreferences,
    manager: SessionManager,
    token: String,
    user: User,
) {
    prefs[SessionManager.KEY_TOKEN] = token
    prefs[SessionManager.KEY_USER] = manager.gson.toJson(user)
    prefs[SessionManager.KEY_CURRENT_USER_ID] = user.id
    // Copies the manager's in-memory refresh time instead of taking a new timestamp.
    prefs[SessionManager.KEY_LAST_REFRESH] = manager._lastRefreshAt.value
}
