package cn.prilavik.chat.data.model

/** 签到结果。 */
data class CheckinResult(
    val coins: Int = 0,
    val reward: Int = 0,
    val streak: Int = 0
)
