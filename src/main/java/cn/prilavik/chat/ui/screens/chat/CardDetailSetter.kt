/*
 * Wraps a card tap as a function value that stores the tapped card in shared Compose state.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.ChatCard

// 点卡片 → 记下要展开详情的卡片
internal class CardDetailSetter(
    private val cardDetailState: MutableState<ChatCard?>,
) : (ChatCard) -> Unit {
    override fun invoke(card: ChatCard) {
        cardDetailState.value = card
    }
}
