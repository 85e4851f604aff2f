/*
 * Sets the loading flag to true, runs loadMembers with the given container, group id and state
 * holders, then sets the flag back to false once that call returns normally.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend

/** 加载数据，加载期间置 loading */
private suspend fun inviteMembersLoader(loading: MutableState<Boolean>, container: AppContainer, groupId: Long, existingIds: MutableState<Set<Long>>, membersHidden: MutableState<Boolean>, friends: MutableState<List<Friend>>, error: MutableState<String>) {
    loading.value = true
    loadMembers(container, groupId, existingIds, membersHidden, friends, error)
    loading.value = false
}
