package cn.prilavik.chat.data.api

/**
 * 隐私设置数据。
 *
 * 所有字段均提供默认值，缺省时按零值/null 处理；`showOnlineStatus` 默认为 true。
 */
data class PrivacyData(
    val blockFriendRequests: Boolean = false,
    val friendAddMode: String? = null,
    val friendQuestion: String? = null,
    /** 是否已设置答案。 */
    val hasFriendAnswer: Boolean = false,
    /** 分渠道加好友开关。 */
    val friendChannels: FriendChannelsDto? = null,
    /** 自己的在线状态是否被他人可见。 */
    val showOnlineStatus: Boolean = true,
    /** 朋友圈可见范围。 */
    val momentVisibility: String? = null
)
