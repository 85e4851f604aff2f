/*
 * Carries one group nickname, which must be non-null and has no default.
 */
package cn.prilavik.chat.data.api

data class GroupNicknameReq(
    val groupNickname: String
)
