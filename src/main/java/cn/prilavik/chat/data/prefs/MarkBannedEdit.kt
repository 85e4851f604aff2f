/*
 * Stores the changed user in both the current-user slot and that user's own key. Token and current
 * id stay unchanged.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import cn.prilavik.chat.data.model.User

internal suspend fun markBannedEdit(
    prefs: MutablePreferences,
    manager: SessionManager,
    next: User,
) {
    prefs[SessionManager.KEY_USER] = manager.gson.toJson(next)
    prefs[manager.userKey(next.id)] = manager.gson.toJson(next)
}
