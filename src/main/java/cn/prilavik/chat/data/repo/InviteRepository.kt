/*
 * Fetches the invite summary and pages of invite records, running each service request through
 * api.call and converting the result with toModel.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.InvitePage
import cn.prilavik.chat.data.model.InviteSummary

/**
 * 邀请 Repository：包装邀请汇总与邀请记录接口。
 */
class InviteRepository(private val api: ApiClient) {

    suspend fun summary(): InviteSummary = api.call { api.service.inviteSummary() }.toModel()

    /**
     * Forwards before, which may be null, and limit, default 30, unchanged to inviteRecords.
     */
    suspend fun records(before: Long? = null, limit: Int = 30): InvitePage =
        api.call { api.service.inviteRecords(before, limit) }.toModel()
}
