/*
 * Reacts to app-wide events by reloading pins, the latest messages or group metadata of the chat
 * view model. An event triggers a refresh only when it concerns the conversation the view model is
 * showing, except Resync, which always reloads. Unmatched events are ignored.
 */
package cn.prilavik.chat.data.state

import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelEventCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        with(viewModel) {
            when (value) {
                is AppEvent.MessagePinChanged -> if (value.conversationId == conversationId) loadPins()
                is AppEvent.MessageRecalled -> if (value.conversationId == conversationId) loadPins()
                is AppEvent.GroupChanged -> {
                    val c = chat.conversation(conversationId)
                    val gid = c?.groupId
                    // A group id of 0 applies to every conversation
                    if (value.groupId == 0L || value.groupId == gid) refreshGroupMeta()
                }
                is AppEvent.GroupCallStarted -> {
                    val c = chat.conversation(conversationId)
                    // A match on conversation id alone suffices; the group match needs a positive
                    // group id and a conversation that the lookup actually found.
                    if (value.conversationId == conversationId ||
                        (value.groupId > 0 && c != null && value.groupId == c.groupId)
                    ) {
                        refreshLatest()
                        refreshGroupMeta()
                    }
                }
                is AppEvent.GroupSessionEnded -> {
                    val c = chat.conversation(conversationId)
                    if (value.conversationId == conversationId ||
                        (value.groupId > 0 && c != null && value.groupId == c.groupId)
                    ) {
                        refreshLatest()
                        refreshGroupMeta()
                    }
                }
                AppEvent.Resync -> { loadPins(); refreshLatest() }
                else -> {}
            }
        }
    }
}
