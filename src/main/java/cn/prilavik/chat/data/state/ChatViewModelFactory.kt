/*
 * Whatever modelClass is requested, create returns a new ChatViewModel built from the stored
 * conversation id and container, cast unchecked to T.
 */
package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.prilavik.chat.data.AppContainer

class ChatViewModelFactory(
    private val conversationId: Long,
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(conversationId, container) as T
}
