package cn.prilavik.chat.data.state

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ActiveMeeting
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.ChatCard
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupMentionCandidates
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

class ChatViewModel(
    private val conversationId: Long,
    private val container: AppContainer
) : ViewModel() {

    private var mentionLoaded = false

    private val chat = container.chat

    private val conversation = chat.observeConversation(conversationId)

    private val _members = MutableStateFlow<List<User>>(emptyList())
    val members: StateFlow<List<User>> = _members
    // Map of userId -> group nickname/remark for members in this conversation.
    private val _memberGroupNicknames = MutableStateFlow<Map<Long, String>>(emptyMap())
    // Map of userId -> group role.
    private val _memberRoles = MutableStateFlow<Map<Long, String>>(emptyMap())
    // Group member candidates used for the @-mention autocomplete popup.
    private val _mentionCandidates = MutableStateFlow(GroupMentionCandidates())
    private val _groupAllMuted = MutableStateFlow(false)
    private val _groupMyRole = MutableStateFlow("")
    private val _selfMutedUntil = MutableStateFlow(0L)
    private val _group = MutableStateFlow<Group?>(null)
    private val _activeMeeting = MutableStateFlow<ActiveMeeting?>(null)
    private val _activeCall = MutableStateFlow<ActiveMeeting?>(null)
    private val _membersHidden = MutableStateFlow(false)

    private fun stickerErrorMessage(e: Exception): String = when ((e as? ApiException)?.code) {
        "STICKER_LIMIT" -> "最多保存 50 个表情，请先删除一些"
        "STICKER_TOO_LARGE" -> "表情图片不能超过 2MB"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
    }

    fun sendVideos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val user = container.session.user ?: return
        // Videos are sent one after another in a single coroutine, in list order, all under the
        // user read at call time.
        viewModelScope.launch {
            for (uri in uris) {
                sendVideo(uri, user)
            }
        }
    }

    /** Sends a card as an encoded text message, saving it locally before delivery. */
    fun sendCard(
        card: ChatCard,
        replyTo: Message? = null,
        onFailed: ((String) -> Unit)? = null
    ) {
        if (card.kind.isBlank()) return
        val content = ChatCard.encode(card)
        val user = container.session.user ?: return
        // Every call gets a new clientId, so resending the same card creates a separate message
        // rather than replacing one.
        val clientId = UUID.randomUUID().toString()
        val local = Message(
            id = "c:$clientId",
            conversationId = conversationId,
            senderId = user.id,
            senderName = user.displayName,
            senderAvatar = user.avatar,
            type = "text",
            content = content,
            clientId = clientId,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING,
            replyTo = replyTo?.let { ReplyTo(it.id, it.senderId, it.senderName, it.type, it.preview) }
        )
        // Saving before delivery lets the SENDING message show locally even if delivery fails.
        viewModelScope.launch {
            chat.saveLocal(local)
            deliver(local, onFailed)
        }
    }

    fun sendCallCard(
        kind: String,
        title: String,
        callType: String,
        status: String,
        note: String = "",
        topic: String = "",
        onFailed: ((String) -> Unit)? = null
    ) {
        sendCard(
            ChatCard(
                kind = kind,
                title = title,
                note = note,
                callType = callType,
                topic = topic,
                status = status
            ),
            onFailed = onFailed
        )
    }

    suspend fun memberIdByName(rawName: String): Long? {
        // Only one leading "@" is removed, after trimming, so a bare "@" yields an empty name and
        // returns null.
        val target = rawName.trim().removePrefix("@")
        if (target.isEmpty()) return null
        // Matching tries display name, orangeId, then group nickname for each member in list
        // order, so the first member matching any of them wins when names clash.
        _members.value.firstOrNull { it.matchesMemberName(target) }?.let { return it.id }
        // Null counts as a group, so the server reload is skipped only for a conversation already
        // known to be a single chat.
        if (conversation.value?.isGroup != false) {
            // Not found locally: reload the member list from the server and look again.
            runCatching { chat.fetchConversationDetail(conversationId) }
                .onSuccess { detail ->
                    _members.value = detail.members
                    _memberGroupNicknames.value = detail.memberGroupNicknames
                }
        }
        return _members.value.firstOrNull { it.matchesMemberName(target) }?.id
    }

    private fun User.matchesMemberName(target: String): Boolean =
        displayName == target || orangeId == target || _memberGroupNicknames.value[id] == target

    private suspend fun refreshGroupMeta() {
        // Prefer the stored conversation, falling back to the observed one.
        val conv = chat.conversation(conversationId) ?: conversation.value ?: return
        if (!conv.isGroup) {
            _memberGroupNicknames.value = emptyMap()
            _memberRoles.value = emptyMap()
            // Drop group-only mention data and reset the loader latch.
            _mentionCandidates.value = GroupMentionCandidates()
            // Reset together with the candidates, so the latch never stays set after its data is
            // cleared.
            mentionLoaded = false
            _groupAllMuted.value = false
            _groupMyRole.value = ""
            _selfMutedUntil.value = 0L
            // Single chats have no group metadata or active meeting.
            _group.value = null
            _activeMeeting.value = null
            _activeCall.value = null
            _membersHidden.value = false
            return
        }
        // A group with no groupId keeps whatever state it already had.
        val gid = conv.groupId ?: return
        runCatching { container.social.groupDetail(gid) }
            .onSuccess { detail ->
                _members.value = detail.members.map { it.user }
                // With duplicate user ids, associate keeps the last entry.
                _memberGroupNicknames.value = detail.members.associate { it.user.id to it.groupNickname }
                _memberRoles.value = detail.members.associate { it.user.id to it.role }
                _groupAllMuted.value = detail.group.allMuted
                _groupMyRole.value = detail.myRole
                val selfId = container.session.currentUserId
                // If the current user is not in the member list, they are treated as not muted
                // (0).
                _selfMutedUntil.value = detail.members.firstOrNull { it.user.id == selfId }?.mutedUntil ?: 0L
                _group.value = detail.group
                _activeMeeting.value = detail.activeMeeting
                _activeCall.value = detail.activeCall
                _membersHidden.value = detail.membersHidden
            }
            // Failures are ignored; the previous state stays.
    }
}
