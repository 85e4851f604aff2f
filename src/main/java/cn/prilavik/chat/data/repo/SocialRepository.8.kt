package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.GroupBlacklistReq
import cn.prilavik.chat.data.api.JoinGroupReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.LookupResult

class SocialRepository(
    private val api: ApiClient,
) {
    /** 群黑名单 */
    suspend fun groupBlacklist(groupId: Long): List<GroupBlacklistEntry> {
        val data = api.call { api.service.groupBlacklist(groupId) }
        // A non-null blacklist wins even when empty, so entries is read only when blacklist is
        // null; both null give an empty list.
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
        val q = query.trim()
        // A blank query returns without any network call.
        if (q.isEmpty()) return emptyList()
        val data = api.call { api.service.searchGroups(q) }
        return data.groups.orEmpty().map { it.toModel() }
    }

    /** 按查询词查找 user / group。 */
    suspend fun lookup(query: String): LookupResult {
        // An empty trimmed query is still sent here.
        val data = api.call { api.service.lookup(query.trim()) }
        return LookupResult(
            user = data.user?.toModel(),
            group = data.group?.toModel(),
        )
    }

    /** 申请入群；空白留言按无留言发送。 */
    suspend fun requestJoinGroup(groupId: Long, message: String?) =
        api.callUnit {
            // The message is trimmed, and null or whitespace-only text is sent as null, so "  "
            // means no message.
            api.service.requestJoinGroup(
                groupId,
                JoinGroupReq(message?.trim()?.takeIf { it.isNotBlank() }),
            )
        }
}
