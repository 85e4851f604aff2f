/*
 * Carries a required name and list of member ids, plus three optional text fields.
 */
package cn.prilavik.chat.data.api

data class CreateGroupReq(
    val name: String,
    val memberIds: List<Long>,
    val avatar: String? = null,
    val description: String? = null,
    val groupType: String? = null
)
