package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo

// Marks the screen as loading while the shop data is fetched.
internal suspend fun loadShopWithLoading(loading: MutableState<Boolean>, container: AppContainer, shop: MutableState<ShopInfo?>, error: MutableState<String?>) {
    // Loading is set before loadShop starts and cleared only once it returns, so it covers the
    // whole fetch.
    setLoading(loading, true); loadShop(container, shop, error); setLoading(loading, false)
}
