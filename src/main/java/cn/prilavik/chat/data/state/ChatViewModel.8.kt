package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.FriendNotice
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.RedPacketKind
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.repo.ChatRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class ChatViewModel(
    val container: AppContainer,
    private val conversationId: Long,
) : ViewModel() {

    private val chat = container.chat
    private val me = container.me()
    /**
     * With no subscribers the toast is dropped; with slow subscribers, tryEmit drops toasts once
     * the 8 buffered slots are full.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val conversation: StateFlow<Conversation?> = chat.flowConversation(conversationId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** 把本地消息发送到服务端；失败时按错误码标记失败或撤回本地消息。 */
    private suspend fun deliver(local: Message, onFailed: ((String) -> Unit)? = null) {
        try {
            // 文本消息不带媒体地址；媒体消息优先用已有地址，否则先上传本地文件
            val mediaUrl = when {
                local.type == "text" -> ""
                local.mediaUrl.isNotBlank() -> local.mediaUrl
                else -> uploadLocal(local)
            }
            val content = mediaContent(local, mediaUrl)
            // Only a positive id is sent as the reply target; zero, negative or no reply sends
            // null.
            val replyToId = local.replyTo?.messageId?.takeIf { it > 0L }
            val server = chat.sendMessage(
                conversationId, local.type, content, mediaUrl, local.duration,
                local.clientId, replyToMessageId = replyToId,
            )
            chat.saveServer(server)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors that are not ApiException get an empty code and always fall through to the
            // generic failure branch.
            val code = (e as? ApiException)?.code ?: ""
            when (code) {
                "GROUP_ALL_MUTED" -> {
                    chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                    _toast.tryEmit("全员禁言中，仅群主和管理员可发言")
                }
                "GROUP_MEETING_FORBIDDEN", "GROUP_MEETING_REQUIRES_PRETTY" -> {
                    // 服务端已拒绝，撤掉本地消息
                    chat.deleteMessage(local)
                    val text = if (code == "GROUP_MEETING_REQUIRES_PRETTY")
                        "开通群靓号后才能发起群会议" else "仅群主或管理员可发起群会议"
                    _toast.tryEmit(text)
                    // Only the meeting codes reach onFailed; other failures keep the message and
                    // report only through the toast.
                    onFailed?.invoke(code)
                }
                else -> {
                    chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                    notifyFriendRelationship(e)
                    _toast.tryEmit(e.message ?: "发送失败")
                }
            }
        }
    }

    /** 好友关系类错误码：在会话里插入一条系统提示（同一错误码只插一次）。 */
    private suspend fun notifyFriendRelationship(e: Exception) {
        val code = (e as? ApiException)?.code ?: ""
        if (!FriendNotice.isNoticeCode(code)) return
        // The key depends only on conversation and code, so repeated failures with the same code
        // insert a single notice.
        if (chat.messageByKey(FriendNotice.localKey(conversationId, code)) != null) return
        chat.saveLocal(
            Message(
                localKey = FriendNotice.localKey(conversationId, code),
                conversationId = conversationId,
                senderId = 0L,
                type = "system",
                content = FriendNotice.encode(code),
                createdAt = System.currentTimeMillis(),
                status = SendStatus.SENT,
            )
        )
    }

    /** 设置支付密码；成功返回 null，失败返回错误信息。 */
    suspend fun setPaymentPassword(password: String): String? = try {
        // Null is passed as the old password.
        container.auth.updatePaymentPassword(null, password)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: "设置支付密码失败"
    }

    /** 发红包，成功后用返回的余额更新金币。 */
    suspend fun sendRedPacket(kind: RedPacketKind, amount: Int, count: Int, targetUserId: Long?, greeting: String, password: String): MoneyOutcome<Unit> = moneyOperation {
        // 单聊 → 强制 1 包 EXCLUSIVE，目标 = 对端。
        val conv = chat.conversation(conversationId)
        // A null conversation makes isSingle false, so the caller's kind, count and target are
        // used unchanged.
        val isSingle = conv?.isGroup() == false
        val finalKind: RedPacketKind
        val finalCount: Int
        val finalTarget: Long?
        if (isSingle) {
            finalKind = RedPacketKind.EXCLUSIVE
            finalCount = 1
            // If the conversation has no peerId, the caller's targetUserId is used instead.
            finalTarget = conv?.peerId ?: targetUserId
        } else {
            finalKind = kind
            finalCount = count
            finalTarget = targetUserId
        }
        val resp = chat.sendRedPacket(
            conversationId, kind = finalKind, totalCoins = amount, packetCount = finalCount, targetUserId = finalTarget,
            greeting = greeting, paymentPassword = password,
            idempotencyKey = UUID.randomUUID().toString(),
        )
        applyCoins(resp.coins)
    }
}
