package cn.prilavik.chat.data.api

/** 服务端 {ok,data{versionName,versionCode,notes,downloadUrl,force,publishedAt}} */
data class AppVersionDto(
    val versionName: String? = null,
    val versionCode: Int = 0,
    val notes: String? = null,
    val downloadUrl: String? = null,
    val force: Boolean = false,
    val publishedAt: Long = 0,
)
