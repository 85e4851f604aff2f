/*
 * Binds one user id and its Compose state holders to a suspend call that loads that user's
 * moments.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment

internal class MomentsLoad(
    private val container: AppContainer,
    private val userId: Long,
    private val moments: MutableState<List<Moment>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // All work is delegated to loadMoments, so this call suspends until it returns.
        loadMoments(container, userId, loading, moments, error)
    }
}
