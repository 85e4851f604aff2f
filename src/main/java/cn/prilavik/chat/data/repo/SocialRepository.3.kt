package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.api.toModels
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.model.User

/**
 * When a response carries no request object, each method returns a placeholder built from its own
 * arguments, such as the id and the expected status, rather than failing.
 */
class SocialRepository(private val api: ApiClient) {

    /** 发起好友申请（message 为空时使用默认文案；answer 可选） */
    suspend fun sendFriendRequest(toUserId: Long, message: String, answer: String?): FriendRequest =
        api.call {
            // A blank or whitespace-only answer is sent as null, and a non-blank one is trimmed.
            // The fallback result holds only the target user's id.
            api.service.sendFriendRequest(
                FriendRequestReq(
                    toUserId = toUserId,
                    message = message.ifBlank { "我是橘子聊用户" },
                    answer = answer?.trim()?.takeIf { it.isNotBlank() },
                )
            )
        }.request?.toModel() ?: FriendRequest(user = User(id = toUserId))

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

    suspend fun blockedUsers(): List<User> = api.call { api.service.blockedUsers() }.toModels()
    /**
     * The call yields no data, so callers that need the new list must reload blockedUsers.
     */
    suspend fun blockUser(userId: Long) = api.callUnit { api.service.blockUser(userId) }

}
