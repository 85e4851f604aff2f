/*
 * Shows a placeholder row in the pretty-ID list when nothing is for sale, choosing one of two
 * titles by whether targetType is "group".
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.components.EmptyState

internal class PrettyListEmptyItem(
  private val targetType: String,
) {
  @Composable
  fun invoke(p1: LazyItemScope) {
    EmptyState(
    icon = Icons.Filled.Star,
    title = if (targetType == "group") "暂无可购买的群靓号" else "暂无可购买的个人靓号",
    description = "新靓号会不定期上架，稍后再来看看",
    modifier = Modifier
    .height(260.dp)
    )
  }
}
