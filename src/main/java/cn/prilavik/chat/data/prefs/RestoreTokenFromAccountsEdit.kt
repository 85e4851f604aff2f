/*
 * Switches the session to a saved account by copying its token and storing the user and current
 * id.
 */
package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.model.User

internal suspend fun restoreTokenFromAccountsEdit(
    prefs: MutablePreferences,
    manager: SessionManager,
    account: LocalAccount,
    user: User,
    currentId: Long,
) {
    prefs[SessionManager.KEY_TOKEN] = account.token
    prefs[SessionManager.KEY_USER] = manager.gson.toJson(user)
    // The id comes from currentId, not from user.id; no per-user key is written.
    prefs[SessionManager.KEY_CURRENT_USER_ID] = currentId
}
