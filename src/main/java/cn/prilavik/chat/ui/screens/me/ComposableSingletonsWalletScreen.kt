/*
 * Holds fixed item contents for the wallet's lazy lists: a bill-loading placeholder, an empty bill
 * state, an empty withdrawal notice and a spacer. Each top-level value is created once, and
 * callers pass it as item content.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.textSecondary

// Shared lazy-list item contents for the wallet screen.
internal val lambda1: @Composable LazyItemScope.() -> Unit = { LoadingState(Modifier.height(200.dp), "账单加载中") }

/**
 * Empty state for the bill list, 240dp tall, saying no bills yet and that top-up, check-in and
 * spending records appear here.
 */
internal val lambda2: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        icon = Icons.Filled.ReceiptLong,
        title = "还没有账单",
        modifier = Modifier.height(240.dp),
        description = "充值、签到与消费记录会显示在这里"
    )
}

/**
 * Modifier order matters here. The first padding leaves a 14dp side margin, clip then background
 * draw an 18dp-rounded white card, and the inner padding insets the text 16dp inside it.
 */
internal val lambda3: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "暂无提现记录",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(cardWhite)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        color = textSecondary,
        fontSize = 12.sp,
    )
}

/**
 * Adds a fixed 20dp vertical gap with no content.
 */
internal val lambda4: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}
