/*
 * Holds profile fields that are all nullable and null by default; gender is an Int code, not text.
 */
package cn.prilavik.chat.data.api

data class UpdateMeReq(
    val nickname: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
    val gender: Int? = null,
    val region: String? = null,
    val momentCover: String? = null,
)
