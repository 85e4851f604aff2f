/*
 * Renders the favorites list as a lazy column of rows with dividers, followed by a footer that
 * shows the loading or end state. All list state lives in MutableState holders passed into the
 * constructor. The column reads favoriteItems, loadingMore and hasMore, and a delete writes
 * favoriteItems back. Tapping a row navigates to its routePath. Deleting launches a coroutine that
 * calls the repository, shows a snackbar if that fails, and then removes the item from the local
 * list.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FavoritesScreenContent(
    val listState: LazyListState,
    val nav: Navigator,
    val scope: CoroutineScope,
    val container: AppContainer,
    val favoriteItems: MutableState<List<FavoriteItem>>,
    val snack: SnackbarHostState,
    val loadingMore: MutableState<Boolean>,
    val hasMore: MutableState<Boolean>
) {
    /**
     * Reading each holder's value here makes the list recompose whenever that holder changes.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Rows are keyed by id, so ids must be unique; duplicate keys make LazyColumn throw.
            items(
                items = favoriteItems.value,
                key = { it.id }
            ) { item ->
                FavoriteRow(
                    item = item,
                    onOpen = { nav.go(item.routePath) },
                    onDelete = {
                        scope.launch {
                            runCatching { container.favoriteRepository.delete(item.id) }
                                .onFailure { snack.showSnackbar("取消收藏失败") }
                            // This runs whether the delete failed or not. On failure it runs only
                            // after showSnackbar returns, because showSnackbar suspends until the
                            // snackbar is dismissed.
                            favoriteItems.value = favoriteItems.value.filterNot { o -> o.id == item.id }
                        }
                    }
                )
                HorizontalDivider(modifier = Modifier.padding(start = 70.dp), thickness = 0.5.dp, color = divider)
            }
            // The footer always comes last, after every favorite row.
            item(key = "favorites-footer") {
                FavoritesFooter(loadingMore = loadingMore.value, hasMore = hasMore.value)
            }
        }
    }
}
