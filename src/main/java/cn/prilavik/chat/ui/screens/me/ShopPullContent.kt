/*
 * Turns the shop screen's state holders into BoxScope content that draws PrettyList, so it can be
 * passed where a composable box body is expected.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.PrettyIdInfo
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.User

private class ShopPullContent(
    private val selectedGroup: Group,
    private val shopState: androidx.compose.runtime.MutableState<ShopInfo>,
    private val targetTypeState: androidx.compose.runtime.MutableState<String>,
    private val selectedCategoryIdState: androidx.compose.runtime.MutableState<Long?>,
    private val userState: androidx.compose.runtime.State<User?>,
    private val confirmTargetState: androidx.compose.runtime.MutableState<PrettyIdInfo?>
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Values are read during composition, so changes to shop, target type, category or user
        // recompose the list, and a missing user yields an empty orangeId. remember keeps one
        // callback across recompositions, and picking an entry stores it in confirmTargetState.
        PrettyList(
            shopState.value,
            targetTypeState.value,
            selectedGroup,
            selectedCategoryIdState.value,
            userState.value?.orangeId ?: "",
            remember<(PrettyIdInfo) -> Unit> { { confirmTargetState.value = it } }
        )
    }
}
