/*
 * Holds group settings as fields that are all nullable and default to null, so a caller fills in
 * only the ones it means to change.
 */
package cn.prilavik.chat.data.api

data class UpdateGroupReq(
    val name: String? = null,
    val avatar: String? = null,
    val description: String? = null,
    val notice: String? = null,
    val noticeImages: List<String>? = null,
    val searchable: Boolean? = null,
    val allMuted: Boolean? = null,
    val hideMembers: Boolean? = null,
    val joinApproval: Boolean? = null,
)
