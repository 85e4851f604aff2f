/*
 * Wraps a contact load in a loading flag so the screen can tell when it is running. It passes true
 * as loadContacts' last argument, as the refresh helpers do.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.state.AppState

private suspend fun loadContactsWithLoading(
  loadingState: MutableState<Boolean>,
  container: AppContainer,
  appState: AppState,
  snackbarHostState: SnackbarHostState,
  friendsState: MutableState<List<Friend>>,
  contactGroupsState: MutableState<List<ContactGroup>>,
  errorState: MutableState<String?>,
) {
  // Set before the suspending load, so the flag reads true for as long as loadContacts runs.
  loadingState.value = true
  loadContacts(container, appState, snackbarHostState, friendsState, contactGroupsState, errorState, true)
  // Cleared only after loadContacts returns.
  loadingState.value = false
}
