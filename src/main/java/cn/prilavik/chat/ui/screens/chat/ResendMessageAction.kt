/*
 * No-argument callback that asks the chat view model to resend the one message bound at
 * construction.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.state.ChatViewModel

internal class ResendMessageAction(
    private val vm: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() = vm.resend(message)
}
