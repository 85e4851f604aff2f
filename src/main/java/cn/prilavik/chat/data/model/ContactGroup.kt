package cn.prilavik.chat.data.model

/** 联系人分组。 */
data class ContactGroup(
    val id: Long,
    val name: String,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val memberIds: List<Long> = emptyList()
)
