/*
 * SFU connection details, with enabled kept as a raw Gson JsonElement rather than interpreted.
 */
package cn.prilavik.chat.data.api

import com.google.gson.JsonElement

data class SfuDto(
    val enabled: JsonElement? = null,
    val url: String? = null,
    val token: String? = null,
    val room: String? = null
)
