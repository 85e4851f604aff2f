/*
 * Holds a lookup result that carries a user, a group, or neither; both default to null.
 */
package cn.prilavik.chat.data.api

data class LookupData(
    val user: UserDto? = null,
    val group: GroupSearchItemDto? = null,
)
