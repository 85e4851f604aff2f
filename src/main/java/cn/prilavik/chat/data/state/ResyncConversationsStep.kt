/*
 * Makes the same chat-service fetchConversations call as the conversation refresh step.
 */
package cn.prilavik.chat.data.state

// Resync conversation list
suspend fun resyncConversationsStep(state: AppState) {
    state.container.chat.fetchConversations()
}
