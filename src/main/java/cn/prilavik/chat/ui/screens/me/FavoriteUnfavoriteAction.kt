/*
 * A zero-argument click callback; each call launches a separate coroutine in the given scope.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 收藏列表 — 取消收藏: 在 scope 中启动协程, 成功后从列表移除该项并提示, 失败时提示错误信息.
 */
internal class FavoriteUnfavoriteAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val item: FavoriteItem,
    private val snack: SnackbarHostState,
    private val items: MutableState<List<FavoriteItem>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // If this throws, the list is left unchanged and only the error snackbar shows.
                container.chat.unfavoriteMessage(item.message.id)
                // Assigns a new filtered list instead of mutating the old one, so the state change
                // is observed; every entry equal to the item is dropped.
                items.value = items.value.filter { it != item }
                snack.showSnackbar("已取消收藏")
            } catch (e: Exception) {
                snack.showSnackbar(e.message ?: "操作失败")
            }
        }
    }
}
