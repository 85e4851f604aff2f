/*
 * A member offered for mentioning, with the name to show and role-based label and manager status.
 */
package cn.prilavik.chat.data.model

data class GroupMentionMember(
    val id: Long = 0,
    val nickname: String = "",
    val avatar: String = "",
    val orangeId: String = "",
    val prettyId: Boolean = false,
    val vipLevel: Int = 0,
    val role: String = "member",
    val groupNickname: String = ""
) {
    val displayName: String
        get() = groupNickname.ifBlank { nickname.ifBlank { orangeId.ifBlank { "群成员" } } }

    val roleLabel: String
        get() = when (role) {
            "owner" -> "群主"
            "admin" -> "管理员"
            else -> ""
        }

    val isManager: Boolean
        get() = role == "owner" || role == "admin"
}
