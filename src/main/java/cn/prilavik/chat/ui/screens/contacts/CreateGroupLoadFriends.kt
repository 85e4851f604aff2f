/*
 * Loads the friend list into a state holder and raises the loading flag around the request. A
 * failure is stored as an error message instead of being thrown.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend

internal suspend fun loadCreateGroupFriends(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    friends: MutableState<List<Friend>>
) {
    loading.value = true
    error.value = null
    runCatching {
        friends.value = container.social.friends()
    }.onFailure {
        // A failure with no message leaves the error null.
        error.value = it.message
    }
    loading.value = false
}
