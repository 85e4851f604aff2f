/*
 * Wraps a user with a remark; displayName uses the remark unless it is blank or whitespace, then
 * the user's own name.
 */
package cn.prilavik.chat.data.model

data class Friend(
    val user: User,
    val remark: String = "",
    val createdAt: Long = 0
) {
    val displayName: String get() = remark.ifBlank { user.displayName }
}
