/*
 * Sender fields: id and vipLevel default to 0, prettyId defaults to false, and the rest default to
 * null.
 */
package cn.prilavik.chat.data.api

data class SenderDto(
    val id: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val groupNickname: String? = null,
    val orangeId: String? = null,
    val vipLevel: Int = 0,
    val prettyId: Boolean = false
)
