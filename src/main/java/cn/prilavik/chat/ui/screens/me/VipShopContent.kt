/*
 * Builds the VIP shop screen as a BoxScope lambda holding a lazy list: header, benefits, one row
 * per shop VIP level (or a placeholder), then a footer.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.VipLevelInfo

/** 开通 VIP 页面的 LazyColumn 主体：header → benefits → levels/empty → footer。 */
internal fun vipShopContent(
    userState: State<User?>,
    shopState: MutableState<ShopInfo?>,
    confirmTargetState: MutableState<VipLevelInfo?>,
): @Composable BoxScope.() -> Unit {
    return {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "vip-header") { VipHeader(userState, shopState) }
            item(key = "vip-benefits") { VipBenefits() }

            // A null shop or null level list both become empty, so the placeholder also shows
            // before the shop loads.
            val levels = shopState.value?.vipLevels.orEmpty()
            if (levels.isEmpty()) {
                item(key = "vip-empty") { VipEmpty() }
            } else {
                // Keys come from the level number, e.g. level 3 gives "vip-3"; level numbers must
                // be distinct because LazyColumn requires unique keys.
                levels.forEach { level ->
                    item(key = "vip-${level.level}") {
                        VipLevelItem(level, userState, confirmTargetState)
                    }
                }
            }

            // With no key, the footer is keyed by its position.
            item { VipFooter() }
        }
    }
}
