package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo

// Marks the screen as refreshing while the shop data is fetched again.
internal suspend fun refreshShop(refreshing: MutableState<Boolean>, container: AppContainer, shop: MutableState<ShopInfo?>, error: MutableState<String?>) {
    // Runs the same fetch as loadShopWithLoading, but toggles the refreshing flag and leaves the
    // loading flag untouched.
    setRefreshing(refreshing, true); loadShop(container, shop, error); setRefreshing(refreshing, false)
}
