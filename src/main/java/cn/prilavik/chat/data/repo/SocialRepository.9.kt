package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.model.NoticePage

class SocialRepository(private val api: ApiClient) {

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
            // A missing notice list becomes an empty page, and hasMore is passed through exactly
            // as the server reported it.
            NoticePage(it.notices.orEmpty().map { n -> n.toModel() }, it.hasMore)
        }

    suspend fun markNoticeRead(noticeId: Long) {
        api.callUnit { api.service.markNoticeRead(noticeId) }
    }

    suspend fun markAllNoticesRead() {
        api.callUnit { api.service.markAllNoticesRead() }
    }

    // ─── 客服会话 ──────────────────────────────────────────────────────────────

    /**
     * 获取客服单聊会话
     */
    suspend fun supportConversation(): Conversation {
        // A response without a conversation yields null here instead of failing, so the next line
        // turns it into an error.
        val conv = api.call { api.service.supportConversation() }.conversation?.toModel()
        // Raised as ApiException with code INTERNAL, so callers can handle it through the same
        // path as other API errors.
        return conv ?: throw ApiException("INTERNAL", "客服会话创建失败，请稍后重试")
    }

}
