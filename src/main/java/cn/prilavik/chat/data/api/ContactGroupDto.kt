/*
 * Describes a contact group; every field defaults, and memberIds may be null.
 */
package cn.prilavik.chat.data.api

data class ContactGroupDto(
    val id: Long = 0,
    val name: String? = null,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val memberIds: List<Long>? = null,
)
