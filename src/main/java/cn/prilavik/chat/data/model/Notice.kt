/*
 * Holds one notice, with a default for every field so any subset can be passed.
 */
package cn.prilavik.chat.data.model

data class Notice(
    val id: Long = 0,
    val type: String = "system",
    val title: String = "",
    val body: String = "",
    val refId: Long? = null,
    val isRead: Boolean = false,
    val createdAt: Long = 0,
    val action: String = "",
    val actor: User? = null
)
