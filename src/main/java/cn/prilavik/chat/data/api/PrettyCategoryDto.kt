package cn.prilavik.chat.data.api

/** 靓号板块。 */
data class PrettyCategoryDto(
    val id: Long = 0L,
    val name: String? = null,
    val count: Int = 0,
    val sortOrder: Int = 0,
)
