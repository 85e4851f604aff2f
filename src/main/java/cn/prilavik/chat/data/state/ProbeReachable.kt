package cn.prilavik.chat.data.state

import kotlinx.coroutines.CoroutineScope

// Back-end reachable (health probe)
suspend fun CoroutineScope.probeReachable(state: AppState): Boolean =
    runCatching { state.container.api.callOrNull(reachableRequest(state)) }.isSuccess
