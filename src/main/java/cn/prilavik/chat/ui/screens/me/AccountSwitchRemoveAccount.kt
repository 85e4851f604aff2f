/*
 * Delegates removal of a switcher account to AppState.removeAccount, passing only its userId.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.state.AppState

internal suspend fun removeAccountFromSwitcher(appState: AppState, acc: LocalAccount) {
    appState.removeAccount(acc.userId)
}
