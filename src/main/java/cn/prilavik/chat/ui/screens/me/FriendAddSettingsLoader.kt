package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PrivacySettings

/**
 * Reloads the friend-add settings, raising the loading flag for the duration
 * of [loadFriendAddSettings].
 */
internal class FriendAddSettingsLoader(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val settings: MutableState<PrivacySettings>,
    private val error: MutableState<String>,
) {
    /**
     * The flag goes up before the reload and comes down only after loadFriendAddSettings returns,
     * so it covers the whole suspended call.
     */
    suspend fun run() {
        loading.value = true
        loadFriendAddSettings(container, settings, error, true)
        loading.value = false
    }
}
