/*
 * Renders one row of pretty-ID cards inside a lazy list item, with the cards side by side at equal
 * widths. For each entry it works out whether that entry already belongs to the current target,
 * then gives the card a buy callback bound to that entry.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.PrettyIdInfo

/** 卡片行. */
internal class PrettyRowItem(
    private val rowItems: List<PrettyIdInfo>,
    private val targetType: String,
    private val selectedGroup: Group?,
    private val userOrangeId: String?,
    private val onBuy: (PrettyIdInfo) -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // For target type "group", an entry belongs when it equals the selected group's pretty
            // ID; any other type is compared with the user's own ID.
            rowItems.forEach { item ->
                val isBelonging = when (targetType) {
                    "group" -> selectedGroup?.groupPrettyId == item.displayNumber
                    else -> userOrangeId == item.displayNumber
                }
                // weight(1f) gives each card an equal share of the row's width.
                PrettyIdCard(
                    info = item,
                    targetType = targetType,
                    isBelonging = isBelonging,
                    modifier = Modifier.weight(1f),
                    onBuy = { onBuy(item) }
                )
            }
            // Fill remaining space when the row holds a single card
            if (rowItems.size == 1) {
                // One card and this spacer split the width 1:1, so a lone card takes half the row
                // instead of all of it.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
