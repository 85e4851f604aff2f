package cn.prilavik.chat.data.api

import kotlinx.coroutines.CoroutineScope

/**
 * 即时刷新动作：走 [ApiClient.performRefresh]。
 */
internal fun ApiClient.refreshNowAction(
    token: String,
    generation: Long
): suspend CoroutineScope.() -> ApiClient.RefreshResult = { performRefresh(token, generation) }
