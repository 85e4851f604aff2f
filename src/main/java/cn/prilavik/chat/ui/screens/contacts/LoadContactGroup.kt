/*
 * Sets the loading flag, runs loadGroupDetail with the same container, id and states, then clears
 * the flag.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend

internal suspend fun loadContactGroup(
    loading: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long?,
    friends: MutableState<List<Friend>>,
    group: MutableState<ContactGroup?>,
    error: MutableState<String?>
) {
    loading.value = true
    loadGroupDetail(container, groupId, friends, group, error)
    // If loadGroupDetail throws, this line is skipped and loading stays true.
    loading.value = false
}
