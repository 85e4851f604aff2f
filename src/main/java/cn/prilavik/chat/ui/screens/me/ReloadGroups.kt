/*
 * Gives loadGroups a second name.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Group

/**
 * It takes the same five arguments in the same order and returns whatever loadGroups returns.
 */
private suspend fun reloadGroups(
    container: AppContainer,
    groupsLoading: androidx.compose.runtime.MutableState<Boolean>,
    groups: androidx.compose.runtime.MutableState<List<Group>?>,
    selectedGroupId: androidx.compose.runtime.MutableState<Long?>,
    groupsError: androidx.compose.runtime.MutableState<String?>
) = loadGroups(container, groupsLoading, groups, selectedGroupId, groupsError)
