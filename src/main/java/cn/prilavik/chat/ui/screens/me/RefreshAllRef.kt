/*
 * Bundles the shop and group state holders into a callable object, so a full refresh can be handed
 * around as a plain () -> Unit.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.ShopInfo

private class RefreshAllRef(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val targetType: androidx.compose.runtime.MutableState<String>,
    private val container: AppContainer,
    private val shop: androidx.compose.runtime.MutableState<ShopInfo?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val groupsLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val groups: androidx.compose.runtime.MutableState<List<Group>?>,
    private val selectedGroupId: androidx.compose.runtime.MutableState<Long?>,
    private val groupsError: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    /**
     * Each call passes the same captured holders to refreshAll, which sees their values at call
     * time rather than when this object was built.
     */
    override fun invoke() = refreshAll(
        scope, refreshing, targetType, container, shop, error,
        groupsLoading, groups, selectedGroupId, groupsError
    )
}
