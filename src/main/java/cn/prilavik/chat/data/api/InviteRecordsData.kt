package cn.prilavik.chat.data.api

/** 邀请记录列表 + 是否还有更多。 */
data class InviteRecordsData(
    val records: List<InviteRecordDto>? = null,
    val hasMore: Boolean = false
)
