/*
 * Draws the current page's transactions as one rounded white card in a lazy list, with one
 * WalletTransactionRow per entry and thin dividers between them. The list is read from
 * pageTxsDelegate during composition, so assigning a new list redraws the card.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider

internal class TransactionListItem(
    private val pageTxsDelegate: MutableState<List<WalletTransaction>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Clipping before the background makes the white fill follow the 18.dp corners, and the
        // earlier padding keeps the card 14.dp from each side.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(CardWhite)
        ) {
            // An empty list leaves the Column with no rows, so no rows or dividers are drawn.
            pageTxsDelegate.value.forEachIndexed { index, tx ->
                WalletTransactionRow(tx)
                // Separator between rows, none after the last one
                if (index != pageTxsDelegate.value.lastIndex)
                    // The divider starts 58.dp in from the card edge rather than spanning the full
                    // width, and is 0.5.dp thick in the theme Divider colour.
                    HorizontalDivider(
                        Modifier.padding(start = 58.dp), 0.5.dp, Divider
                    )
            }
        }
    }
}
