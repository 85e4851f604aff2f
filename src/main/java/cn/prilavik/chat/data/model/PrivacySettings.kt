/*
 * Immutable privacy options; with no arguments it allows friend requests from "anyone", shows
 * online status and sets moment visibility to "all".
 */
package cn.prilavik.chat.data.model

data class PrivacySettings(
    val blockFriendRequests: Boolean = false,
    val friendAddMode: String = "anyone",
    val friendQuestion: String = "",
    val hasFriendAnswer: Boolean = false,
    val friendChannels: FriendChannels = FriendChannels(),
    val showOnlineStatus: Boolean = true,
    val momentVisibility: String = "all"
)
