/*
 * Callback that pushes the video player route for the bound message's display media, without
 * checking that value first.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class OpenVideoPlayer(
    private val nav: Navigator,
    private val message: Message
) : () -> Unit {
    override fun invoke() = nav.push(Route.VideoPlayer(message.displayMedia))
}
