package cn.prilavik.chat.data.api

/** 签到数据。 */
data class CheckinData(val coins: Int = 0, val reward: Int = 0, val streak: Int = 0)
