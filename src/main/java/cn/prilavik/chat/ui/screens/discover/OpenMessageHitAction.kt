/*
 * Click action for a message search hit that requests a highlight of the matched message, then
 * opens the chat of the hit's conversation.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class OpenMessageHitAction(private val container: AppContainer, private val hit: MessageSearchHit, private val nav: Navigator) : () -> Unit {
    override fun invoke() {
                        // The highlight is requested before navigating, so it is already recorded
                        // when the chat route is pushed.
                        container.appState.requestMessageHighlight(hit.conversationId, hit.message.id)
                        nav.push(Route.Chat(hit.conversationId))
    }
}
