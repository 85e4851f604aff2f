package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.ContactGroupReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.UserDetail

class SocialRepository(private val api: ApiClient) {
    suspend fun searchUsers(query: String): List<User> {
        val q = query.trim()
        // A blank query returns an empty list without any network call.
        if (q.isEmpty()) return emptyList()
        return api.call { api.service.searchUsers(q) }.users.orEmpty().map { it.toModel() }
    }

    suspend fun userDetail(userId: Long, groupId: Long? = null): UserDetail {
        val dto = api.call { api.service.user(userId, groupId) }
        // Throws the same NOT_FOUND whether the response has no user or its user fails to convert.
        val user = (dto.user ?: throw ApiException("NOT_FOUND", "用户不存在")).toModel()
            ?: throw ApiException("NOT_FOUND", "用户不存在")
        // The friend flags are copied onto the user too, so both agree. A blank or missing add
        // mode becomes "anyone".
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
     * Entries that fail to convert are dropped, not fatal.
     */
    suspend fun friends(): List<Friend> =
        api.call { api.service.friends() }.friends.orEmpty().mapNotNull { it.toModel() }

    // ---- contact-group ----
    suspend fun contactGroups(): List<ContactGroup> =
        api.call { api.service.contactGroups() }.groups.orEmpty().map { it.toModel() }

    suspend fun createContactGroup(name: String): ContactGroup =
        api.call { api.service.createContactGroup(ContactGroupReq(name.trim())) }
            .group?.toModel()
            ?: throw ApiException("INTERNAL", "创建分组失败")

}
