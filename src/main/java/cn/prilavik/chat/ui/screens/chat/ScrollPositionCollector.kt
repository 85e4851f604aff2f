/*
 * Collects (index, offset) scroll positions and saves every one through the view model before
 * evaluating it. It then keeps the at-bottom flag and the new-message counter consistent with that
 * position.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.state.ChatViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val vm: ChatViewModel,
    private val atBottom: MutableState<Boolean>,
    private val newMessageCount: MutableIntState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        vm.saveScrollPosition(index, offset)
        // 根据滚动位置更新「是否在底部」；回到底部时清零新消息计数
        val bottom = index == 0 && offset <= 120
        atBottom.value = bottom
        if (bottom) newMessageCount.intValue = 0
    }
}
