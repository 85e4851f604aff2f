package cn.prilavik.chat.data.api

import com.google.gson.reflect.TypeToken

/**
 * `ApiEnvelope<AuthData>` 的 TypeToken 子类，用于刷新 token 响应的反序列化。
 */
class ApiEnvelopeAuthTypeToken internal constructor() : TypeToken<ApiEnvelope<AuthData>>()
