package cn.prilavik.chat.data.model

/** 后端返回的 APP 版本信息 */
data class AppVersion(
    val versionName: String = "",
    val versionCode: Int = 0,
    val notes: String = "",
    val downloadUrl: String = "",
    val force: Boolean = false,
    val publishedAt: Long = 0
)
