/*
 * Defines every in-app navigation destination as one sealed set of routes. Each route carries only
 * the arguments its screen needs: screens without arguments are data objects, and screens needing
 * ids or payloads are data classes. Because the interface is sealed, a `when` over Route can be
 * exhaustive without an else branch. Data-class equality is by value, so two routes built with the
 * same arguments compare equal.
 */
package cn.prilavik.chat.ui.nav

import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.data.model.MediaItem
import cn.prilavik.chat.data.model.Message

/** 应用内的导航目标。 */
sealed interface Route {
    data class Tab(val tab: MainTab) : Route

    /**
     * Keyed only by conversation id, so two Chat(5) instances are equal and hash alike.
     */
    data class Chat(val conversationId: Long) : Route

    data class DirectInfo(val conversationId: Long) : Route

    /**
     * As a data object, it has exactly one instance, and its toString is just the object's name.
     */
    data object NewFriends : Route

    /** 关于页。 */
    data object About : Route

    data object Blacklist : Route

    data object Recharge : Route

    data object Wallet : Route

    data object VipShop : Route

    /**
     * With its defaults, PrettyIdShop() equals PrettyIdShop("user", null); groupId stays null
     * unless a group is given.
     */
    data class PrettyIdShop(val targetType: String = "user", val groupId: Long? = null) : Route

    data object Invite : Route

    data object EditProfile : Route

    data class Settings(val section: SettingsSection? = null) : Route

    /**
     * Nothing here checks that index lies within urls; the route holds both values exactly as the
     * caller passed them.
     */
    data class ImageViewer(val urls: List<String>, val index: Int) : Route

    /**
     * Same pairing as ImageViewer, but over MediaItem entries; index is not range-checked here
     * either.
     */
    data class MediaViewer(val items: List<MediaItem>, val index: Int) : Route

    data class VideoPlayer(val url: String) : Route

    /** 朋友圈。 */
    data object Moments : Route

    data object PublishMoment : Route

    /** 群聊。 */
    data object Groups : Route

    data object CreateGroup : Route

    data class GroupProfile(val groupId: Long) : Route

    data class GroupInfo(val groupId: Long, val conversationId: Long? = null) : Route

    data class MeCategory(val kind: MeCategoryKind) : Route

    /** 收藏列表 + 详情。 */
    data object Favorites : Route

    /**
     * Holds the whole FavoriteItem rather than an id, so this route's equality and hashCode depend
     * on FavoriteItem's own equals.
     */
    data class FavoriteDetail(val item: FavoriteItem) : Route

    data object PrivacyPolicy : Route

    data object UserAgreement : Route

    data object Notifications : Route

    data object PermissionsPrivacy : Route

    data object HelpFeedback : Route

    /** 全局搜索，initial 为初始关键词。 */
    data class Search(val initial: String = "") : Route

    /** 转发页。 */
    data class Forward(val messages: List<Message>) : Route

    // ===== 二维码 / 扫一扫 =====
    data object MyQr : Route
    data object Scan : Route

    /**
     * groupId is optional and stays null when the profile is opened outside a group.
     */
    data class UserProfile(val userId: Long, val groupId: Long? = null) : Route

    data object AddFriend : Route

    data class ContactGroupDetail(val groupId: Long? = null, val name: String = "") : Route

    // ===== 群管理 =====
    /** 成员管理。 */
    data class MemberManage(val groupId: Long) : Route
    /** 入群审核。 */
    data class GroupManage(val groupId: Long) : Route

    /** 群资料编辑。 */
    data class GroupEdit(val groupId: Long) : Route
    /** 邀请好友进群。 */
    data class InviteMembers(val groupId: Long) : Route
    /** 进群申请页。 */
    data class GroupApply(
        val groupId: Long,
        val name: String = "",
        val prettyId: String = "",
        val memberCount: Int = 0,
        val requestPending: Boolean = false,
    ) : Route
    /** 群二维码。 */
    data class GroupQr(val groupId: Long) : Route
    /** 会话内聊天记录检索。 */
    data class ChatSearch(val conversationId: Long, val groupId: Long? = null, val title: String = "") : Route
    /**
     * Carries only groupId, unlike GroupMeeting, which also takes a kind string.
     */
    data class GroupCall(val groupId: Long) : Route
    /** 群通知。 */
    data class GroupNotice(val groupId: Long) : Route
    /** 群公告列表。 */
    data object GroupNotices : Route

    /** 群会议室，kind 默认为 "meeting"。 */
    data class GroupMeeting(val groupId: Long, val kind: String = "meeting") : Route

    /** 发起群会议。 */
    data class GroupMeetingStart(val groupId: Long) : Route

    /** 群成员设置。 */
    data class GroupMemberSettings(val groupId: Long, val userId: Long) : Route

    /** 群黑名单管理。 */
    data class GroupBlacklist(val groupId: Long) : Route
}
