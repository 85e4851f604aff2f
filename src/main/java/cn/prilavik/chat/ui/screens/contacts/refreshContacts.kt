/*
 * Wraps a contact load in the refreshing flag so the screen can show that a refresh is running. It
 * passes true as loadContacts' last argument.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.state.AppState

internal suspend fun refreshContacts(
  refreshingState: MutableState<Boolean>,
  container: AppContainer,
  appState: AppState,
  snackbarHostState: SnackbarHostState,
  friendsState: MutableState<List<Friend>>,
  contactGroupsState: MutableState<List<ContactGroup>>,
  errorState: MutableState<String?>,
) {
  // Set before the suspending load, so the flag reads true for the whole reload.
  refreshingState.value = true
  loadContacts(container, appState, snackbarHostState, friendsState, contactGroupsState, errorState, true)
  // Cleared only once loadContacts has returned.
  refreshingState.value = false
}
