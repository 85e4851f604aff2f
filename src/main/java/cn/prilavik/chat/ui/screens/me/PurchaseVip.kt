/*
 * Buys the given VIP level through the wallet with the password, then reports success, clears the
 * pay level and pay error, sets the shop's coins from the session user and reloads the shop. Any
 * exception becomes the pay error message instead.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.VipLevelInfo

/** 实际发起开通请求。成功后用 session.user 的 coins 更新 shop 并重新加载，失败写到 payError。 */
internal suspend fun purchaseVip(
    container: AppContainer,
    level: VipLevelInfo,
    password: String,
    snack: SnackbarHostState,
    payLevelState: MutableState<VipLevelInfo?>,
    payErrorState: MutableState<String?>,
    shopState: MutableState<ShopInfo?>,
    errorState: MutableState<String?>,
    buyingState: MutableState<Boolean>,
) {
    try {
        container.wallet.buyVip(level, password)
        snack.showSnackbar("开通成功")
        // These lines run only after buyVip returns; if it throws, control goes to the catch and
        // the shop state stays untouched.
        payLevelState.value = null
        payErrorState.value = null
        // 余额同步：用 session.user 里的 coins
        shopState.value = shopState.value?.copy(coins = container.session.user?.coins ?: 0)
        // 重新拉一次商店
        loadShop(container, shopState, errorState)
    } catch (e: Exception) {
        payErrorState.value = e.message ?: "开通失败"
    } finally {
        // Runs on success and failure alike, so the buying flag is always cleared.
        buyingState.value = false
    }
}
