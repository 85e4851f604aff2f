/*
 * Holds a category's id, name, count and sort order.
 */
package cn.prilavik.chat.data.model

data class PrettyCategory(
    val id: Long = 0,
    val name: String = "",
    val count: Int = 0,
    val sortOrder: Int = 0,
)
