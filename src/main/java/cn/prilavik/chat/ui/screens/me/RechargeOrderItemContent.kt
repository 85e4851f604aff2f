/*
 * Lazy-list item content that renders the order at the given index with RechargeOrderRow.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.model.RechargeOrder

/** 渲染单条充值订单。 */
class RechargeOrderItemContent(
    private val items: List<RechargeOrder>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within the bounds of items, or this throws.
        val o = items[index]
        RechargeOrderRow(o)
    }
}
