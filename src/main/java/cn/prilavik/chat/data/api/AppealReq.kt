package cn.prilavik.chat.data.api

/** 封禁申诉理由。 */
data class AppealReq(val reason: String)
