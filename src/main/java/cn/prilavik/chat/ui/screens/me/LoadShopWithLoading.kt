package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo

private suspend fun loadShopWithLoading(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    targetType: androidx.compose.runtime.MutableState<String>,
    container: AppContainer,
    shop: androidx.compose.runtime.MutableState<ShopInfo>,
    error: androidx.compose.runtime.MutableState<String>
) {
    loading.value = true
    // targetType is read once here, so a switch during the load does not change the fetched type.
    loadShop(container, shop, error, targetType.value)
    loading.value = false
}
