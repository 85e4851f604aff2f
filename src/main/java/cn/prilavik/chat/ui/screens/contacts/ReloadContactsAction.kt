/*
 * Wraps a contacts reload as one suspend call: it raises the loading flag, runs loadContacts, then
 * clears the flag once that call returns.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.state.AppState

internal class ReloadContactsAction(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val friends: MutableState<List<Friend>>,
    private val contactGroups: MutableState<List<ContactGroup>>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        loading.value = true
        // Hands every injected state holder to loadContacts with showErrors = true; this class
        // keeps no state of its own beyond them.
        loadContacts(container, appState, snack, friends, contactGroups, error, showErrors = true)
        loading.value = false
    }
}
