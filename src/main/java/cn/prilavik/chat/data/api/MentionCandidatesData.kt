/*
 * Pairs a restricted flag, false by default, with a nullable list of mention candidates.
 */
package cn.prilavik.chat.data.api

data class MentionCandidatesData(
    val restricted: Boolean = false,
    val members: List<MentionCandidateDto>? = null,
)
