package cn.prilavik.chat.data.api

/**
 * 隐私设置更新请求，各字段均可空，默认为 null。
 */
data class PrivacyUpdateReq(
    val blockFriendRequests: Boolean? = null,
    val friendAddMode: String? = null,
    val friendQuestion: String? = null,
    val friendAnswer: String? = null,
    /** 分渠道加好友开关。 */
    val friendChannels: FriendChannelsDto? = null,
    /** 自己在线状态是否被他人可见。 */
    val showOnlineStatus: Boolean? = null,
    /** 朋友圈可见范围。 */
    val momentVisibility: String? = null
)
