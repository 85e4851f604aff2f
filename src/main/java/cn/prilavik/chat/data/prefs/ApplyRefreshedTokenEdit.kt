/*
 * Writes a refreshed token into session preferences inside a DataStore edit. The token and refresh
 * time are always written, the account list only when flagged as changed, and the user only
 * conditionally.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.model.User

internal suspend fun applyRefreshedTokenEdit(
    prefs: MutablePreferences,
    manager: SessionManager,
    newToken: String,
    ts: Long,
    accountsChanged: Boolean,
    accounts: List<LocalAccount>,
    nextUser: User?,
) {
    prefs[SessionManager.KEY_TOKEN] = newToken
    prefs[SessionManager.KEY_LAST_REFRESH] = ts
    if (accountsChanged) prefs[SessionManager.KEY_ACCOUNTS] = manager.gson.toJson(accounts)
    // A null user or an id of zero or less leaves all stored user entries untouched.
    nextUser?.takeIf { it.id > 0 }?.let { u ->
        prefs[SessionManager.KEY_USER] = manager.gson.toJson(u)
        prefs[SessionManager.KEY_CURRENT_USER_ID] = u.id
        prefs[manager.userKey(u.id)] = manager.gson.toJson(u)
    }
}
