/*
 * Wraps the shop fetch in loading-flag updates: loading becomes true, loadShop fills shop or
 * error, then loading becomes false. One overload passes the current target type to loadShop and
 * the other omits it.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo

internal suspend fun loadShopWithLoading(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    targetType: androidx.compose.runtime.MutableState<String>,
    container: AppContainer,
    shop: androidx.compose.runtime.MutableState<ShopInfo?>,
    error: androidx.compose.runtime.MutableState<String?>
) {
    loading.value = true
    // targetType is read only once here, so changing it mid-fetch does not affect this call.
    loadShop(container, shop, error, targetType.value)
    loading.value = false
}

// Marks the screen as loading while the shop data is fetched.
internal suspend fun loadShopWithLoading(loading: MutableState<Boolean>, container: AppContainer, shop: MutableState<ShopInfo?>, error: MutableState<String?>) {
    setLoading(loading, true); loadShop(container, shop, error); setLoading(loading, false)
}
