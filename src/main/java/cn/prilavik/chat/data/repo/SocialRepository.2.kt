package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.ContactGroupMembersReq
import cn.prilavik.chat.data.api.ContactGroupReq
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.FriendRequests
import cn.prilavik.chat.data.model.PrivacySettings

class SocialRepository(private val api: ApiClient) {

    /**
     * The name is trimmed before sending. A response without a group throws ApiException with code
     * INTERNAL instead of returning null.
     */
    suspend fun renameContactGroup(groupId: Long, name: String): ContactGroup =
        api.call { api.service.renameContactGroup(groupId, ContactGroupReq(name.trim())) }.group?.toModel()
            ?: throw ApiException("INTERNAL", "重命名分组失败")
    suspend fun deleteContactGroup(groupId: Long) = api.callUnit { api.service.deleteContactGroup(groupId) }
    /**
     * Duplicate IDs are dropped before sending, keeping first-occurrence order. A response without
     * a group throws ApiException with code INTERNAL.
     */
    suspend fun setContactGroupMembers(groupId: Long, userIds: List<Long>): ContactGroup =
        api.call { api.service.setContactGroupMembers(groupId, ContactGroupMembersReq(userIds.distinct())) }.group?.toModel()
            ?: throw ApiException("INTERNAL", "保存分组成员失败")

    /**
     * A missing incoming or outgoing list becomes an empty list, never null.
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

    suspend fun updatePrivacy(body: PrivacyUpdateReq): PrivacySettings =
        (api.call { api.service.updatePrivacy(body) }).toModel()
}
