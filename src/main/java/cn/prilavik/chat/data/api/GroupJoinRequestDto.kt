/*
 * Holds one join request, with id, groupId and createdAt defaulting to 0L and the other fields to
 * null.
 */
package cn.prilavik.chat.data.api

data class GroupJoinRequestDto(
    val id: Long = 0L,
    val groupId: Long = 0L,
    val user: UserDto? = null,
    val message: String? = null,
    val status: String? = null,
    val createdAt: Long = 0L
)
