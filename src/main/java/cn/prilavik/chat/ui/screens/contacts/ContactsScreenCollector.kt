/*
 * Keeps the contacts screen in sync with app events. Friend-accepted, friend-request,
 * friend-changed and resync events each reload contacts into the screen's shared friends, groups
 * and error state, and every other event is ignored. Because emit suspends until loadContacts
 * returns, the collecting flow moves to its next event only after the reload ends.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.flow.FlowCollector

internal class ContactsScreenCollector(
    private val container: AppContainer,
    private val appState: AppState,
    private val snackbarHostState: SnackbarHostState,
    private val friendsState: MutableState<List<Friend>>,
    private val contactGroupsState: MutableState<List<ContactGroup>>,
    private val errorState: MutableState<String?>,
  ) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
      // Event reloads pass false as loadContacts' last argument, while the load and refresh
      // helpers pass true.
      when (value) {
        is AppEvent.FriendAccepted,
        is AppEvent.FriendRequestEvent,
        is AppEvent.FriendChanged,
        is AppEvent.Resync -> loadContacts(container, appState, snackbarHostState, friendsState, contactGroupsState, errorState, false)
        else -> Unit
      }
    }
  }
