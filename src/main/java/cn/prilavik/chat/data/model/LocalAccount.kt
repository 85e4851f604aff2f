/*
 * A locally saved account: identity, profile fields and login token.
 */
package cn.prilavik.chat.data.model

data class LocalAccount(
    val userId:    Long = 0L,
    val account:   String = "",
    val orangeId:  String? = null,
    val nickname:  String = "",
    val avatar:    String = "",
    val token:     String = "",
    val updatedAt: Long = 0L
) {
    /**
     * A blank or whitespace-only nickname falls back to the default name.
     */
    val displayName: String get() = nickname.ifBlank { "橘子用户" }
}
