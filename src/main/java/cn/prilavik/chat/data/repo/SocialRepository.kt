/*
 * Wraps the social endpoints of the API service in suspend functions. These cover user and group
 * search and lookup, friends and friend requests, contact groups, privacy, blocking, group
 * creation and management, membership, blacklists, join requests, moments, system notices and the
 * support conversation. Most methods send one service request through api.call, callUnit or
 * callOrNull and map the response DTOs with toModel. Text inputs are usually trimmed, and optional
 * blanks become null before sending. Missing list fields become empty lists, and a missing
 * required object raises ApiException with code NOT_FOUND or INTERNAL. The only state is the api
 * client, so calls need no particular order.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.AddMembersReq
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.ContactGroupMembersReq
import cn.prilavik.chat.data.api.ContactGroupReq
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.GroupBlacklistReq
import cn.prilavik.chat.data.api.GroupNicknameReq
import cn.prilavik.chat.data.api.GroupShareReq
import cn.prilavik.chat.data.api.JoinGroupReq
import cn.prilavik.chat.data.api.MuteMemberReq
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.data.api.RemarkReq
import cn.prilavik.chat.data.api.ReportReq
import cn.prilavik.chat.data.api.SetAdminReq
import cn.prilavik.chat.data.api.ShareUserCardReq
import cn.prilavik.chat.data.api.TransferOwnerReq
import cn.prilavik.chat.data.api.UpdateGroupReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.api.toModels
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.CreateGroupResult
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.model.FriendRequests
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.GroupShareResult
import cn.prilavik.chat.data.model.LookupResult
import cn.prilavik.chat.data.model.MomentPage
import cn.prilavik.chat.data.model.NoticePage
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.UserDetail
import java.util.UUID

/** 拉黑 / 备注 / 群 / 通话会议 仓库 */
/**
 * 群与社交：群资料/管理/成员/转让、朋友圈 Feed/发帖/点赞/评论。
 */
class SocialRepository(private val api: ApiClient) {
    /**
     * A query that is blank after trimming returns an empty list without any request, so "   "
     * gives [] and "  ab " is sent as "ab".
     */
    suspend fun searchUsers(query: String): List<User> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return api.call { api.service.searchUsers(q) }.users.orEmpty().map { it.toModel() }
    }

    /**
     * The optional groupId is passed straight to the service. The friend flags are copied onto the
     * returned user and also onto UserDetail, so both places agree.
     */
    suspend fun userDetail(userId: Long, groupId: Long? = null): UserDetail {
        val dto = api.call { api.service.user(userId, groupId) }
        // There are two not-found cases: the response has no user, or its user DTO maps to null.
        // Both raise the same NOT_FOUND error.
        val user = (dto.user ?: throw ApiException("NOT_FOUND", "用户不存在")).toModel()
            ?: throw ApiException("NOT_FOUND", "用户不存在")
        return UserDetail(
            user = user.copy(isFriend = dto.isFriend, requestPending = dto.requestPending),
            isFriend = dto.isFriend,
            requestPending = dto.requestPending,
            friendAddMode = dto.friendAddMode?.ifBlank { null } ?: "anyone",
            friendQuestion = dto.friendQuestion ?: "",
            friendRequestsBlocked = dto.friendRequestsBlocked,
        )
    }

    /**
     * Entries whose toModel yields null are dropped, so the list can be shorter than the server's
     * list.
     */
    suspend fun friends(): List<Friend> =
        api.call { api.service.friends() }.friends.orEmpty().mapNotNull { it.toModel() }

    // ---- contact-group ----
    suspend fun contactGroups(): List<ContactGroup> =
        api.call { api.service.contactGroups() }.groups.orEmpty().map { it.toModel() }

    /**
     * The name is trimmed before sending. A response without a group becomes an INTERNAL error
     * instead of a null result.
     */
    suspend fun createContactGroup(name: String): ContactGroup =
        api.call { api.service.createContactGroup(ContactGroupReq(name.trim())) }
            .group?.toModel()
            ?: throw ApiException("INTERNAL", "创建分组失败")

    /**
     * This works like createContactGroup: the name is trimmed, and a missing group in the response
     * raises INTERNAL.
     */
    suspend fun renameContactGroup(groupId: Long, name: String): ContactGroup =
        api.call { api.service.renameContactGroup(groupId, ContactGroupReq(name.trim())) }.group?.toModel()
            ?: throw ApiException("INTERNAL", "重命名分组失败")
    /**
     * The result is whatever callUnit returns, because the expression body has no declared type.
     */
    suspend fun deleteContactGroup(groupId: Long) = api.callUnit { api.service.deleteContactGroup(groupId) }
    /**
     * Duplicate ids are removed before sending while the first-seen order is kept, so [3, 5, 3] is
     * sent as [3, 5].
     */
    suspend fun setContactGroupMembers(groupId: Long, userIds: List<Long>): ContactGroup =
        api.call { api.service.setContactGroupMembers(groupId, ContactGroupMembersReq(userIds.distinct())) }.group?.toModel()
            ?: throw ApiException("INTERNAL", "保存分组成员失败")

    /**
     * Either direction missing from the response becomes an empty list, so callers never see null
     * lists.
     */
    suspend fun friendRequests(): FriendRequests {
        val data = api.call { api.service.friendRequests() }
        return FriendRequests(
            incoming = data.incoming.orEmpty().map { it.toModel() },
            outgoing = data.outgoing.orEmpty().map { it.toModel() },
        )
    }

    // ----- 隐私设置 --------------------------------------------------------

    suspend fun privacy(): PrivacySettings =
        (api.call { api.service.privacy() }).toModel()

    /**
     * The body is sent unchanged, and the settings returned by the server are mapped and returned.
     */
    suspend fun updatePrivacy(body: PrivacyUpdateReq): PrivacySettings =
        (api.call { api.service.updatePrivacy(body) }).toModel()

    /** 发起好友申请（message 为空时使用默认文案；answer 可选） */
    suspend fun sendFriendRequest(toUserId: Long, message: String, answer: String?): FriendRequest =
        api.call {
            // A blank message is replaced by the default text. The answer is trimmed and sent as
            // null when it is null or blank. If the response has no request, a placeholder
            // FriendRequest is returned with only toUser set to a User carrying toUserId.
            api.service.sendFriendRequest(
                FriendRequestReq(
                    toUserId = toUserId,
                    message = message.ifBlank { "我是橘子聊用户" },
                    answer = answer?.trim()?.takeIf { it.isNotBlank() },
                )
            )
        }.request?.toModel() ?: FriendRequest(toUser = User(id = toUserId))

    /** 同意好友申请 */
    suspend fun acceptFriendRequest(requestId: Long): FriendRequest =
        api.call { api.service.acceptFriendRequest(requestId) }.request?.toModel()
            ?: FriendRequest(id = requestId, status = "accepted")

    /** 拒绝好友申请 */
    suspend fun rejectFriendRequest(requestId: Long): FriendRequest =
        api.call { api.service.rejectFriendRequest(requestId) }.request?.toModel()
            ?: FriendRequest(id = requestId, status = "rejected")

    /**
     * 删除好友：返回服务端给出的私聊会话 ID（无结果时为 0）。
     */
    suspend fun deleteFriend(userId: Long): Long =
        api.callOrNull { api.service.deleteFriend(userId) }?.conversationId ?: 0L

    /**
     * The whole response is converted with toModels, unlike other list methods that read a field
     * and apply orEmpty.
     */
    suspend fun blockedUsers(): List<User> = api.call { api.service.blockedUsers() }.toModels()
    /**
     * The result is whatever callUnit returns; nothing is mapped.
     */
    suspend fun blockUser(userId: Long) = api.callUnit { api.service.blockUser(userId) }

    /** 取消拉黑 */
    suspend fun unblockUser(userId: Long) = api.callUnit { api.service.unblockUser(userId) }

    /** 修改备注 */
    suspend fun updateRemark(userId: Long, remark: String) =
        api.callUnit { api.service.updateRemark(userId, RemarkReq(remark.trim())) }

    /** 创建群 */
    @Throws(ApiException::class)
    suspend fun createGroup(
        name: String,
        memberIds: List<Long>,
        avatar: String? = null,
        description: String? = null,
        groupType: String? = null,
    ): CreateGroupResult {
        // The name is trimmed, and avatar and description are trimmed with blanks turned to null.
        // memberIds and groupType are sent as given, in the constructor's positional order.
        val d = api.call {
            api.service.createGroup(
                CreateGroupReq(
                    name.trim(),
                    memberIds,
                    avatar?.trim()?.ifBlank { null },
                    description?.trim()?.ifBlank { null },
                    groupType,
                ),
            )
        }
        val group = d.group?.toModel()
        val conv = d.conversation?.toModel()
        // Both the group and its conversation are required. If either is missing, INTERNAL is
        // raised, so a partial CreateGroupResult is never returned.
        if (group == null || conv == null) throw ApiException("INTERNAL", "创建群聊失败")
        return CreateGroupResult(group, conv)
    }

    /** 我加入的群 */
    suspend fun myGroups(): List<Group> = api.call { api.service.myGroups() }.groups.orEmpty().map { it.toModel() }

    /** 群详情（含成员） */
    suspend fun groupDetail(groupId: Long): GroupDetail {
        // Only one request is made; upgrade info, members and the active meeting or call all come
        // from this single response.
        val d = api.call { api.service.group(groupId) }
        // Upgrade info nested inside the group takes priority over the top-level upgradeInfo.
        val info = d.group?.upgradeInfo?.toModel() ?: d.upgradeInfo?.toModel()
        val group = d.group?.toModel() ?: throw ApiException("NOT_FOUND", "群聊不存在")
        // A null member list becomes empty, and members that map to null are dropped.
        val members = (d.members ?: emptyList()).mapNotNull { it.toModel() }
        // The group is copied only when upgrade info was found; otherwise it keeps whatever
        // upgradeInfo it mapped with.
        val groupWithUpgrade = if (info == null) group else group.copy(upgradeInfo = info)
        // membersHidden is true when the server says so, or when the group hides members and no
        // members came back. For example, hideMembers true with 3 members returned gives false
        // unless d.membersHidden is set. activeMeeting and activeCall are read only from the
        // nested group.
        return GroupDetail(
            group = groupWithUpgrade,
            members = members,
            myRole = d.myRole.orEmpty(),
            membersHidden = d.membersHidden || (group.hideMembers && members.isEmpty()),
            memberStats = d.memberStats?.toModel(),
            activeMeeting = d.group?.activeMeeting?.toModel(),
            activeCall = d.group?.activeCall?.toModel(),
        )
    }

    // ---- 群管理 ----
    suspend fun upgradeGroup(groupId: Long): Group? =
        api.call { api.service.upgradeGroup(groupId) }.group?.toModel()

    /** 群预览：群 + 成员 + myRole。
     *  membersHidden = membersHidden || group.hideMembers
     *
     *  @throws ApiException "NOT_FOUND" 群不存在 */
    suspend fun groupPreview(groupId: Long): GroupDetail {
        // Unlike groupDetail, membersHidden here is true whenever hideMembers is set, even if
        // members were returned. Upgrade info, meeting and call are left to GroupDetail's
        // defaults.
        val d = api.call { api.service.groupPreview(groupId) }
        val group = d.group?.toModel() ?: throw ApiException("NOT_FOUND", "群聊不存在")
        return GroupDetail(
            group = group,
            members = d.members?.mapNotNull { it.toModel() } ?: emptyList(),
            myRole = d.myRole ?: "",
            membersHidden = d.membersHidden || group.hideMembers,
            memberStats = d.memberStats?.toModel(),
        )
    }
    /**
     * Trimming of reason and detail is shared with reportUser through reportRequest.
     */
    suspend fun reportGroup(groupId: Long, reason: String, detail: String? = null) =
        api.callUnit { api.service.reportGroup(groupId, reportRequest(reason, detail)) }
    /**
     * A null before cursor asks for the first page, with a default limit of 6. Missing moments
     * become an empty page, and hasMore is passed through.
     */
    suspend fun userMoments(userId: Long, limit: Int = 6, before: Long? = null): MomentPage {
        val d = api.call { api.service.userMoments(userId, limit, before) }
        return MomentPage(d.moments?.map { it.toModel() } ?: emptyList(), d.hasMore)
    }
    /** 分享名片；失败的项在 [GroupShareResult.failed] 内返回。 */
    suspend fun shareUserCard(userId: Long, userIds: List<Long>): GroupShareResult {
        // A null failed list becomes empty, so a result with no failed items means nothing failed.
        val d = api.call { api.service.shareUserCard(userId, ShareUserCardReq(userIds)) }
        return GroupShareResult(d.sent, d.failed ?: emptyList())
    }
    /**
     * This uses the same request building as reportGroup.
     */
    suspend fun reportUser(userId: Long, reason: String, detail: String? = null) =
        api.callUnit { api.service.reportUser(userId, reportRequest(reason, detail)) }

    /** 举报请求：原因去空白；补充说明去空白后为空则不传。 */
    private fun reportRequest(reason: String, detail: String?): ReportReq =
        ReportReq(reason.trim(), detail?.trim()?.ifBlank { null })

    /**
     * The nickname is trimmed. The result is null when the response has no member or the member
     * maps to null.
     */
    suspend fun updateGroupNickname(groupId: Long, userId: Long, nickname: String): GroupMember? =
        api.call { api.service.updateGroupNickname(groupId, userId, GroupNicknameReq(nickname.trim())) }.member
            ?.toModel()

    /**
     * The block body makes this return Unit and discards callUnit's result.
     */
    suspend fun transferGroupOwner(groupId: Long, userId: Long) {
        api.callUnit { api.service.transferGroupOwner(groupId, TransferOwnerReq(userId)) }
    }

    /** 修改群资料（头像去空白后为空则不传）。 */
    suspend fun updateGroup(
        groupId: Long,
        name: String? = null,
        notice: String? = null,
        description: String? = null,
        avatar: String? = null,
        searchable: Boolean? = null,
        allMuted: Boolean? = null,
        hideMembers: Boolean? = null,
        joinApproval: Boolean? = null,
        noticeImages: List<String>? = null,
    ): Group =
        api.call {
            // UpdateGroupReq takes its arguments by position, so their order here must match the
            // constructor, not this method's parameter order. Name and description are trimmed,
            // but a blank value is still sent as an empty string. notice and noticeImages are sent
            // unchanged, and null parameters are sent as null.
            api.service.updateGroup(
                groupId,
                UpdateGroupReq(
                    name?.trim(),
                    avatar?.trim()?.ifBlank { null },
                    description?.trim(),
                    notice,
                    noticeImages,
                    searchable,
                    allMuted,
                    hideMembers,
                    joinApproval,
                ),
            )
        }.group?.toModel() ?: throw ApiException("INTERNAL", "修改群资料失败")

    /**
     * A response without a conversation raises INTERNAL, so callers always receive a conversation
     * they can open.
     */
    suspend fun joinGroup(groupId: Long): Conversation =
        api.call { api.service.joinGroup(groupId) }.conversation?.toModel()
            ?: throw ApiException("INTERNAL", "加入群聊失败，请稍后重试")

    suspend fun shareGroup(groupId: Long, userIds: List<Long>): GroupShareResult =
        api.call {
            // Each call generates a fresh random UUID string and sends it with the user ids.
            // Calling again therefore sends a different value.
            api.service.shareGroup(
                groupId,
                GroupShareReq(userIds, UUID.randomUUID().toString()),
            )
        }.toModel()

    // ── Group Members ──

    suspend fun addGroupMembers(groupId: Long, userIds: List<Long>): List<GroupMember> {
        // Only the members present in the response are returned, and any that map to null are
        // dropped.
        val data = api.call { api.service.addGroupMembers(groupId, AddMembersReq(userIds)) }
        return data.members.orEmpty().mapNotNull { it.toModel() }
    }

    /**
     * As in leaveGroup and disbandGroup, the block body discards callUnit's result and returns
     * Unit.
     */
    suspend fun removeGroupMember(groupId: Long, userId: Long) {
        api.callUnit { api.service.removeGroupMember(groupId, userId) }
    }

    suspend fun leaveGroup(groupId: Long) {
        api.callUnit { api.service.leaveGroup(groupId) }
    }

    suspend fun disbandGroup(groupId: Long) {
        api.callUnit { api.service.disbandGroup(groupId) }
    }

    /**
     * durationMinutes is sent as given without range checks. The result is null if the response
     * carries no mappable member.
     */
    suspend fun muteGroupMember(groupId: Long, userId: Long, durationMinutes: Int): GroupMember? {
        val data = api.call { api.service.muteGroupMember(groupId, userId, MuteMemberReq(durationMinutes)) }
        return data.member?.toModel()
    }

    /**
     * The flag is sent as given, so false means removing the admin role. A missing member in the
     * response gives null.
     */
    suspend fun setGroupMemberAdmin(groupId: Long, userId: Long, isAdmin: Boolean): GroupMember? {
        val data = api.call { api.service.setGroupMemberAdmin(groupId, userId, SetAdminReq(isAdmin)) }
        return data.member?.toModel()
    }

    /** 群黑名单 */
    suspend fun groupBlacklist(groupId: Long): List<GroupBlacklistEntry> {
        val data = api.call { api.service.groupBlacklist(groupId) }
        // The blacklist field wins whenever it is non-null, even if it is empty; entries is used
        // only when blacklist is null, and both null gives [].
        return (data.blacklist ?: data.entries).orEmpty().map { it.toModel() }
    }

    /** 将用户移入群黑名单 */
    suspend fun addGroupBlacklist(groupId: Long, userId: Long, reason: String) =
        api.callUnit { api.service.addGroupBlacklist(groupId, GroupBlacklistReq(userId, reason.trim())) }

    /** 从群黑名单解除 */
    suspend fun removeGroupBlacklist(groupId: Long, userId: Long) =
        api.callUnit { api.service.removeGroupBlacklist(groupId, userId) }

    /** 搜索群聊；空查询直接返回空列表 */
    suspend fun searchGroups(query: String): List<GroupSearchInfo> {
        // A query that is blank after trimming returns an empty list without a request, as in
        // searchUsers.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val data = api.call { api.service.searchGroups(q) }
        return data.groups.orEmpty().map { it.toModel() }
    }

    /** 按查询词查找 user / group。 */
    suspend fun lookup(query: String): LookupResult {
        // The query is trimmed but not checked for blank. Either user or group, or both, may be
        // null in the result.
        val data = api.call { api.service.lookup(query.trim()) }
        return LookupResult(
            user = data.user?.toModel(),
            group = data.group?.toModel(),
        )
    }

    /** 申请入群；空白留言按无留言发送。 */
    suspend fun requestJoinGroup(groupId: Long, message: String?) =
        api.callUnit {
            // The message is trimmed, and null or blank is sent as a null message.
            api.service.requestJoinGroup(
                groupId,
                JoinGroupReq(message?.trim()?.takeIf { it.isNotBlank() }),
            )
        }

    // ─── 入群申请 ──────────────────────────────────────────────────────────────

    /** 查询群的入群申请列表 */
    suspend fun groupJoinRequests(groupId: Long): List<GroupJoinRequest> =
        api.call { api.service.groupJoinRequests(groupId) }.requests.orEmpty().map { it.toModel() }

    suspend fun approveJoinRequest(groupId: Long, requestId: Long) {
        api.callUnit { api.service.approveJoinRequest(groupId, requestId) }
    }

    suspend fun rejectJoinRequest(groupId: Long, requestId: Long) {
        api.callUnit { api.service.rejectJoinRequest(groupId, requestId) }
    }

    // ─── 系统通知 ──────────────────────────────────────────────────────────────

    /** 分页拉取系统通知（游标 `before` 向前取），返回 hasMore */
    suspend fun notices(before: Long?, limit: Int = 50): NoticePage =
        api.call { api.service.notices(before, limit) }.let {
            // A missing notices list becomes empty, and hasMore is taken from the response as is.
            NoticePage(it.notices.orEmpty().map { n -> n.toModel() }, it.hasMore)
        }

    /**
     * This sends a single read mark; markNoticesRead repeats it for each id.
     */
    suspend fun markNoticeRead(noticeId: Long) {
        api.callUnit { api.service.markNoticeRead(noticeId) }
    }

    /**
     * One request marks every notice read, with no ids sent.
     */
    suspend fun markAllNoticesRead() {
        api.callUnit { api.service.markAllNoticesRead() }
    }

    /** 批量标记已读：服务端没有批量接口，逐条上报。 */
    suspend fun markNoticesRead(noticeIds: Collection<Long>) {
        // Duplicate ids are removed, so [7, 7, 9] sends two requests, run one after another in
        // order. If any call throws, the remaining ids are not reported.
        noticeIds.distinct().forEach { markNoticeRead(it) }
    }

    // ─── 客服会话 ──────────────────────────────────────────────────────────────

    /**
     * 获取客服单聊会话
     */
    suspend fun supportConversation(): Conversation {
        // A response without a conversation raises INTERNAL instead of returning null.
        val conv = api.call { api.service.supportConversation() }.conversation?.toModel()
        return conv ?: throw ApiException("INTERNAL", "客服会话创建失败，请稍后重试")
    }
}
