package cn.prilavik.chat.data.api

/* ── Moments ── */

data class MomentCreateReq(
    val text: String,
    val images: List<String> = emptyList()
)
