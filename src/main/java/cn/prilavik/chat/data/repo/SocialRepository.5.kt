package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.ShareUserCardReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupShareResult
import cn.prilavik.chat.data.model.MomentPage

/**
 * 群与社交：群资料/管理/成员/转让、朋友圈 Feed/发帖/点赞/评论。
 */
class SocialRepository(private val api: ApiClient) {
    // ---- 群管理 ----
    suspend fun upgradeGroup(groupId: Long): Group? =
        api.call { api.service.upgradeGroup(groupId) }.group?.toModel()

    /** 群预览：群 + 成员 + myRole。
     *  hidden = membersHidden || group.hideMembers
     *
     *  @throws ApiException "NOT_FOUND" 群不存在 */
    suspend fun groupPreview(groupId: Long): GroupDetail {
        val d = api.call { api.service.groupPreview(groupId) }
        // A response without a group is reported as NOT_FOUND, so callers never receive a
        // GroupDetail without a group.
        val group = d.group?.toModel() ?: throw ApiException("NOT_FOUND", "群聊不存在")
        // Members whose conversion yields null are dropped, and a missing role becomes an empty
        // string.
        return GroupDetail(
            group = group,
            members = d.members?.mapNotNull { it.toModel() } ?: emptyList(),
            myRole = d.myRole ?: "",
            hidden = d.membersHidden || group.hideMembers,
            memberStats = d.memberStats?.toModel(),
        )
    }
    suspend fun reportGroup(groupId: Long, reason: String, detail: String? = null) =
        api.callUnit { api.service.reportGroup(groupId, reportRequest(reason, detail)) }
    suspend fun userMoments(userId: Long, limit: Int = 6, before: Long? = null): MomentPage {
        val d = api.call { api.service.userMoments(userId, limit, before) }
        // A missing moment list yields an empty page; hasMore is passed through unchanged.
        return MomentPage(d.moments?.map { it.toModel() } ?: emptyList(), d.hasMore)
    }
    /** 分享名片；失败的项在 [GroupShareResult.failed] 内返回。 */
    suspend fun shareUserCard(userId: Long, userIds: List<Long>): GroupShareResult {
        val d = api.call { api.service.shareUserCard(userId, ShareUserCardReq(userIds)) }
        // A null failed list is read as no failures.
        return GroupShareResult(d.sent, d.failed ?: emptyList())
    }
    /**
     * Uses the same reportRequest body as reportGroup.
     */
    suspend fun reportUser(userId: Long, reason: String, detail: String? = null) =
        api.callUnit { api.service.reportUser(userId, reportRequest(reason, detail)) }
}
