/*
 * Opens a conversation's chat screen by pushing a chat route built from that conversation's id.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class OpenConversationAction(private val nav: Navigator, private val conv: Conversation) : () -> Unit {
    override fun invoke() { nav.push(Route.Chat(conv.id)) }
}
