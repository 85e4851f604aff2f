package cn.prilavik.chat.data.api

/** 一条系统通知。 */
data class NoticeDto(
    val id: Long = 0L,
    val type: String? = null,
    val title: String? = null,
    val body: String? = null,
    val refId: Long? = null,
    val read: Boolean = false,
    val createdAt: Long = 0L,
    val action: String? = null,
    val actor: SenderDto? = null,
)
