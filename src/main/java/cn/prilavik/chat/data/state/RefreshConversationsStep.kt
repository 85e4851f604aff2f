/*
 * Asks the container's chat service to fetch conversations and drops whatever the call returns.
 */
package cn.prilavik.chat.data.state

// Conversation list
suspend fun refreshConversationsStep(state: AppState) {
    state.container.chat.fetchConversations()
}
