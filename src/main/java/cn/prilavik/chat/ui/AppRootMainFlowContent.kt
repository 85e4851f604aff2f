/*
 * Picks the composable for a navigation Route and draws it with the app's shared AppContainer and
 * Navigator. A caller holding the current Route invokes an instance like a function. The when over
 * the route is the function's value, so the compiler needs a branch for every Route case, and a
 * new Route will not build until one is added here. Tab routes are wrapped in a
 * SaveableStateProvider keyed by the tab's name, so each tab's saved state is kept apart and
 * restored when that tab comes back. Every other route calls its screen directly, with the route's
 * fields as arguments.
 */
package cn.prilavik.chat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.screens.chat.ChatScreen
import cn.prilavik.chat.ui.screens.chat.ChatSearchScreen
import cn.prilavik.chat.ui.screens.chat.ForwardScreen
import cn.prilavik.chat.ui.screens.contacts.AddFriendScreen
import cn.prilavik.chat.ui.screens.contacts.ContactGroupDetailScreen
import cn.prilavik.chat.ui.screens.contacts.CreateGroupScreen
import cn.prilavik.chat.ui.screens.contacts.GroupApplyScreen
import cn.prilavik.chat.ui.screens.contacts.GroupBlacklistScreen
import cn.prilavik.chat.ui.screens.contacts.GroupEditScreen
import cn.prilavik.chat.ui.screens.contacts.GroupInfoScreen
import cn.prilavik.chat.ui.screens.contacts.GroupManageScreen
import cn.prilavik.chat.ui.screens.contacts.GroupMemberSettingsScreen
import cn.prilavik.chat.ui.screens.contacts.GroupNoticeScreen
import cn.prilavik.chat.ui.screens.contacts.GroupProfileScreen
import cn.prilavik.chat.ui.screens.contacts.GroupQrScreen
import cn.prilavik.chat.ui.screens.contacts.GroupsScreen
import cn.prilavik.chat.ui.screens.contacts.InviteMembersScreen
import cn.prilavik.chat.ui.screens.contacts.MemberManageScreen
import cn.prilavik.chat.ui.screens.contacts.NewFriendsScreen
import cn.prilavik.chat.ui.screens.discover.MomentsScreen
import cn.prilavik.chat.ui.screens.discover.MyQrScreen
import cn.prilavik.chat.ui.screens.discover.PublishMomentScreen
import cn.prilavik.chat.ui.screens.discover.ScanScreen
import cn.prilavik.chat.ui.screens.discover.SearchScreen
import cn.prilavik.chat.ui.screens.me.AboutScreen
import cn.prilavik.chat.ui.screens.me.BlacklistScreen
import cn.prilavik.chat.ui.screens.me.EditProfileScreen
import cn.prilavik.chat.ui.screens.me.FavoriteDetailScreen
import cn.prilavik.chat.ui.screens.me.FavoritesScreen
import cn.prilavik.chat.ui.screens.me.HelpFeedbackScreen
import cn.prilavik.chat.ui.screens.me.InviteScreen
import cn.prilavik.chat.ui.screens.me.MeCategoryScreen
import cn.prilavik.chat.ui.screens.me.PermissionsPrivacyScreen
import cn.prilavik.chat.ui.screens.me.PrettyIdShopScreen
import cn.prilavik.chat.ui.screens.me.PrivacyPolicyScreen
import cn.prilavik.chat.ui.screens.me.RechargeScreen
import cn.prilavik.chat.ui.screens.me.SettingsScreen
import cn.prilavik.chat.ui.screens.me.UserAgreementScreen
import cn.prilavik.chat.ui.screens.me.VipShopScreen
import cn.prilavik.chat.ui.screens.me.WalletScreen
import cn.prilavik.chat.ui.screens.media.ImageViewerScreen
import cn.prilavik.chat.ui.screens.media.MediaViewerScreen
import cn.prilavik.chat.ui.screens.media.VideoPlayerScreen
import cn.prilavik.chat.ui.screens.meeting.GroupCallScreen
import cn.prilavik.chat.ui.screens.meeting.GroupMeetingScreen
import cn.prilavik.chat.ui.screens.meeting.GroupMeetingStartScreen
import cn.prilavik.chat.ui.screens.notices.GroupNoticesScreen
import cn.prilavik.chat.ui.screens.notices.NotificationsScreen
import cn.prilavik.chat.ui.screens.profile.DirectInfoScreen
import cn.prilavik.chat.ui.screens.profile.UserProfileScreen

/**
 * The three constructor values stay fixed for the life of an instance. Container and navigator go
 * unchanged to nearly every screen, while saveableStateHolder is read only by the tab branch.
 */
class AppRootMainFlowContent(
    private val saveableStateHolder: SaveableStateHolder,
    private val container: AppContainer,
    private val navigator: Navigator,
) {

    /**
     * As an operator invoke, an instance is called as content(scope, route). The Unit return type
     * holds because each branch is a composable call that returns Unit.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, route: Route): Unit =
        when (route) {
            is Route.Tab -> saveableStateHolder.SaveableStateProvider(key = route.tab.name) {
                // Tab routes render through MainFlowContent rather than a screen of their own.
                MainFlowContent(
                    route = route,
                    container = container,
                    nav = navigator,
                )
            }
            is Route.MeCategory -> MeCategoryScreen(container, navigator, route.kind)
            is Route.Chat -> ChatScreen(container, route.conversationId, navigator)
            is Route.ChatSearch -> ChatSearchScreen(container, navigator, route.conversationId, route.groupId, route.title)
            is Route.DirectInfo -> DirectInfoScreen(container, navigator, route.conversationId)
            is Route.UserProfile -> UserProfileScreen(container, navigator, route.userId, route.groupId)
            is Route.GroupInfo -> GroupInfoScreen(container, navigator, route.groupId)
            is Route.GroupQr -> GroupQrScreen(container, navigator, route.groupId)
            is Route.GroupProfile -> GroupProfileScreen(container, navigator, route.groupId)
            is Route.GroupManage -> GroupManageScreen(container, navigator, route.groupId)
            is Route.MemberManage -> MemberManageScreen(container, navigator, route.groupId)
            is Route.GroupNotice -> GroupNoticeScreen(container, navigator, route.groupId)
            is Route.GroupEdit -> GroupEditScreen(container, navigator, route.groupId)
            is Route.GroupApply -> GroupApplyScreen(container, navigator, route.groupId, route.name, route.prettyId, route.memberCount, route.requestPending)
            is Route.InviteMembers -> InviteMembersScreen(container, navigator, route.groupId)
            is Route.GroupMeetingStart -> GroupMeetingStartScreen(container, navigator, route.groupId)
            is Route.GroupMeeting -> GroupMeetingScreen(container, navigator, route.groupId, route.kind)
            is Route.GroupCall -> GroupCallScreen(container, navigator, route.groupId)
            is Route.GroupMemberSettings -> GroupMemberSettingsScreen(container, navigator, route.groupId, route.userId)
            is Route.GroupBlacklist -> GroupBlacklistScreen(container, navigator, route.groupId)
            // Branches without is test the route by equality against a single value, and such
            // routes carry no arguments, so these screens get only the container and navigator.
            // Branches with is match classes, whose fields become screen arguments.
            Route.CreateGroup -> CreateGroupScreen(container, navigator)
            Route.AddFriend -> AddFriendScreen(container, navigator)
            Route.NewFriends -> NewFriendsScreen(container, navigator)
            Route.Blacklist -> BlacklistScreen(container, navigator)
            Route.Groups -> GroupsScreen(container, navigator)
            is Route.ContactGroupDetail -> ContactGroupDetailScreen(container, navigator, route.groupId, route.name)
            // The route gives these screens nothing, so any data they show must come through the
            // container or navigator.
            Route.GroupNotices -> GroupNoticesScreen(container, navigator)
            Route.Notifications -> NotificationsScreen(container, navigator)
            // Only tab routes get a SaveableStateProvider. State that these screens save is
            // therefore not kept under this class's holder when their route leaves the screen.
            Route.Moments -> MomentsScreen(container, navigator)
            Route.PublishMoment -> PublishMomentScreen(container, navigator)
            Route.MyQr -> MyQrScreen(container, navigator)
            Route.Scan -> ScanScreen(container, navigator)
            is Route.Search -> SearchScreen(container, navigator, route.initial)
            // Like the other argument-free routes, EditProfile passes nothing from the route, so
            // its screen takes only the container and navigator.
            Route.EditProfile -> EditProfileScreen(container, navigator)
            is Route.Settings -> SettingsScreen(container, navigator, route.section)
            // Settings just above passes its section from the route, while this privacy screen
            // takes no argument of its own.
            Route.PermissionsPrivacy -> PermissionsPrivacyScreen(container, navigator)
            // The agreement screen takes no container or navigator, only a back callback. remember
            // with no keys builds the lambda that pops once and hands the same instance to every
            // recomposition while this branch stays shown, so the screen's parameter does not
            // change between frames.
            Route.UserAgreement -> UserAgreementScreen(remember<() -> Unit> { { navigator.pop() } })
            // Same callback pattern as above. Each remember sits in its own branch, so leaving
            // this route and returning builds a fresh lambda.
            Route.PrivacyPolicy -> PrivacyPolicyScreen(remember<() -> Unit> { { navigator.pop() } })
            Route.HelpFeedback -> HelpFeedbackScreen(container, navigator)
            Route.About -> AboutScreen(container, navigator)
            // Wallet and Recharge are separate argument-free routes, each with its own screen that
            // is given the shared container and navigator.
            Route.Wallet -> WalletScreen(container, navigator)
            Route.Recharge -> RechargeScreen(container, navigator)
            is Route.PrettyIdShop -> PrettyIdShopScreen(container, navigator, route.targetType, route.groupId)
            // Unlike PrettyIdShop just above, whose route passes a target type and a group id to
            // its screen, VipShop takes no argument.
            Route.VipShop -> VipShopScreen(container, navigator)
            Route.Invite -> InviteScreen(container, navigator)
            // The favorites list route carries nothing. FavoriteDetail below passes the whole item
            // from its route to the screen rather than an id to look up.
            Route.Favorites -> FavoritesScreen(container, navigator)
            is Route.FavoriteDetail -> FavoriteDetailScreen(container, navigator, route.item)
            is Route.Forward -> ForwardScreen(container, route.messages, navigator)
            is Route.ImageViewer -> ImageViewerScreen(route.urls, route.index, remember<() -> Unit> { { navigator.pop() } })
            is Route.MediaViewer -> MediaViewerScreen(route.items, route.index, remember<() -> Unit> { { navigator.pop() } })
            is Route.VideoPlayer -> VideoPlayerScreen(route.url, remember<() -> Unit> { { navigator.pop() } })
        }
}
