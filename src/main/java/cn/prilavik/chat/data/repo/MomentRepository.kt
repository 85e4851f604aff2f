/*
 * Wraps the moment endpoints in suspend functions: each sends one request through ApiClient, using
 * call when a payload is returned and callUnit when not, then maps the response to a model with
 * toModel. Create and comment trim text and throw ApiException("INTERNAL") when the expected
 * object is absent. Callers page by passing a before cursor.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.CommentCreateReq
import cn.prilavik.chat.data.api.MomentCreateReq
import cn.prilavik.chat.data.api.MomentNotificationsReadReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.MomentNotificationPage
import cn.prilavik.chat.data.model.MomentPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 朋友圈数据仓库。
 */
class MomentRepository(private val api: ApiClient) {

    /** 动态流，按 before 分页。 */
    suspend fun moments(before: Long?, limit: Int = 20): MomentPage {
        val d = api.call { api.service.moments(before, limit) }
        // A null moments list becomes an empty page instead of failing, and hasMore passes through
        // unchanged for the caller to decide on a next page.
        return MomentPage((d.moments ?: emptyList()).map { it.toModel() }, d.hasMore)
    }

    /** 发布动态，正文去除首尾空白。 */
    suspend fun create(text: String, images: List<String>): Moment {
        val d = api.call { api.service.createMoment(MomentCreateReq(text = text.trim(), images = images)) }
        // A successful call whose payload lacks a moment is still turned into an error, so a
        // returned Moment is never null.
        return d.moment?.toModel() ?: throw ApiException("INTERNAL", "发表失败")
    }

    /** 删除动态。 */
    suspend fun delete(momentId: Long) {
        api.callUnit { api.service.deleteMoment(momentId) }
    }

    /** 点赞 / 取消点赞，返回 liked + likeCount。 */
    suspend fun toggleLike(momentId: Long): Pair<Boolean, Int> {
        val d = api.call { api.service.toggleLike(momentId) }
        return d.liked to d.likeCount
    }

    /** 评论 / 回复。 */
    suspend fun comment(momentId: Long, text: String, replyToCommentId: Long?): MomentComment {
        val d = api.call { api.service.commentMoment(momentId, CommentCreateReq(text = text.trim(), replyToCommentId = replyToCommentId)) }
        return d.comment?.toModel() ?: throw ApiException("INTERNAL", "评论失败")
    }

    /** 删除评论。 */
    suspend fun deleteComment(momentId: Long, commentId: Long) {
        api.callUnit { api.service.deleteComment(momentId, commentId) }
    }

    /** 通知流，按 before 分页。 */
    suspend fun notifications(before: Long? = null): MomentNotificationPage {
        return api.call { api.service.momentNotifications(before) }.toModel()
    }

    /** 标记通知已读。 */
    suspend fun markNotificationsRead(ids: List<Long>? = null) {
        api.callUnit { api.service.readMomentNotifications(MomentNotificationsReadReq(ids)) }
    }

    /** 在 IO 线程上传图片，返回服务端结果字符串。 */
    suspend fun uploadImage(file: java.io.File): String {
        return withContext(Dispatchers.IO) {
            // The name embeds the current millisecond time, and the MIME type is fixed to JPEG
            // whatever the file holds.
            api.upload(file, mime = "image/jpeg", fileName = "moment_${System.currentTimeMillis()}.jpg")
        }
    }
}
