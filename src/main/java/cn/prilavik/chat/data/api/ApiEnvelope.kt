/*
 * Generic response wrapper; absent fields default to ok false, no data, no error.
 */
package cn.prilavik.chat.data.api

data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: ApiError? = null,
)
