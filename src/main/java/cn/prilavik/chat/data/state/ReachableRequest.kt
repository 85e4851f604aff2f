package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.EmptyBody

/** 健康检查请求（GET health），供 [probeReachable] 判断服务端是否可达。 */
fun reachableRequest(state: AppState): suspend () -> ApiEnvelope<EmptyBody> =
    { state.container.api.service.health() }
