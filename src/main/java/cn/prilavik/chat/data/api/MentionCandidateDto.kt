/*
 * Holds profile fields for one user who can be mentioned, plus an optional group role and group
 * nickname; numbers default to zero.
 */
package cn.prilavik.chat.data.api

data class MentionCandidateDto(
    val id: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val orangeId: String? = null,
    val prettyId: Boolean = false,
    val vipLevel: Int = 0,
    val role: String? = null,
    val groupNickname: String? = null,
)
