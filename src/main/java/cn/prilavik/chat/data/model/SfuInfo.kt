/*
 * SFU connection settings with a readiness check.
 */
package cn.prilavik.chat.data.model

data class SfuInfo(
    val enabled: Int = 0,
    val url: String = "",
    val token: String = "",
    val room: String = ""
) {
    /**
     * True only when enabled equals 1 and both url and token are non-blank; room is not checked.
     */
    val ready: Boolean get() = enabled == 1 && url.isNotBlank() && token.isNotBlank()
}
