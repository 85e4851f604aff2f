package cn.prilavik.chat.data.api

/** 群转发结果：成功数与失败的 id 列表。 */
data class GroupShareData(
    val sent: Int = 0,
    val failed: List<Long>? = null
)
