/*
 * Builds the pretty-ID shop content inside the padding a host layout supplies: a coin header with
 * a target-type toggle, a group picker only for group targets, category tabs, and a body that
 * shows a loader, an error, or a pull-to-refresh list. Every value it reads comes from state
 * holders passed in by the owning screen, so callbacks here write back into that shared state and
 * trigger recomposition there. Loading work runs through loadGroups, loadShopWithLoading and
 * refreshAll on the supplied scope. Tapping buy only stores the item in confirmTarget; this body
 * performs no purchase.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.PrettyIdInfo
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type taking PaddingValues, so an instance can be passed where a
 * padding-aware content lambda is expected. selectedGroup is a plain value fixed for this
 * instance, unlike the other fields, which are live state holders.
 */
internal class PrettyIdShopScreenBody(
  private val scope: CoroutineScope,
  private val container: AppContainer,
  private val navigator: Navigator,
  private val shop: MutableState<ShopInfo?>,
  private val user: State<User?>,
  private val targetType: MutableState<String>,
  private val groups: MutableState<List<Group>?>,
  private val selectedGroupId: MutableState<Long?>,
  private val groupsLoading: MutableState<Boolean>,
  private val groupsError: MutableState<String?>,
  private val selectedCategoryId: MutableState<Long?>,
  private val loading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val refreshing: MutableState<Boolean>,
  private val selectedGroup: Group?,
  private val confirmTarget: MutableState<PrettyIdInfo?>,
) : @Composable ((PaddingValues) -> Unit) {
  @Composable
  override fun invoke(p1: PaddingValues) {
    val padding = p1
    Column(
    modifier = Modifier
    .fillMaxSize()
    .padding(padding)
    .background(bg),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
    ) {
      // The balance prefers the shop's coins, then the user's, then 0; for example, with no shop
      // loaded and a user holding 50 coins, the header shows 50.
      ShopHeader(coins = shop.value?.coins ?: user.value?.coins ?: 0, targetType = targetType.value, onTargetTypeChange = remember { { type: String -> targetType.value = type } })
      // The group picker appears only when the target type is exactly "group".
      if (targetType.value == "group") {
        GroupSelector(
        groups = groups.value,
        selectedGroupId = selectedGroupId.value,
        loading = groupsLoading.value,
        error = groupsError.value,
        onSelect = remember { { id: Long -> selectedGroupId.value = id } },
        onRefresh = remember(scope, container) { { scope.launch { loadGroups(container, groupsLoading, groups, selectedGroupId, groupsError) } } },
        onOpenCreateGroup = remember(navigator) { { navigator.push(Route.CreateGroup) } }
        )
      }
      // Tabs get an empty list until shop data exists.
      val categories = shop.value?.categories ?: emptyList()
      CategoryTabs(
      categories = categories,
      allCount = shop.value?.prettyIds?.size ?: 0,
      selectedCategoryId = selectedCategoryId.value,
      onSelect = remember { { id: Long? -> selectedCategoryId.value = id } }
      )
      // weight(1f) gives this box whatever height the header, picker and tabs leave in the column.
      Box(
      modifier = Modifier
      .weight(1f),
      contentAlignment = Alignment.TopStart
      ) {
        // The full-screen loader shows only while no shop data exists, so reloads with cached data
        // keep the list visible.
        if (loading.value && shop.value == null) {
          LoadingState()
        } else          if (error.value != null && shop.value == null) {
            // An error replaces the content only when nothing has loaded yet; with cached shop
            // data, the list stays in place.
            ErrorState(
            message = error.value ?: "加载失败",
            onRetry = remember(scope, container) { {
              scope.launch {
                // Retry reloads the shop for the current target type and drives the same loading
                // and error holders tested above.
                loadShopWithLoading(loading, targetType, container, shop, error)
              }
            } }
            )
          } else {
            PullRefreshBox(
            refreshing = refreshing.value,
            onRefresh = remember(scope, container) { {
              // Pull-to-refresh hands the scope to refreshAll rather than launching here, and
              // passes both the shop and the group state holders.
              refreshAll(
              scope,
              refreshing,
              targetType,
              container,
              shop,
              error,
              groupsLoading,
              groups,
              selectedGroupId,
              groupsError
              )
            } },
            modifier = Modifier
            .fillMaxSize()
            ) {
              // The list receives all pretty IDs plus selectedCategoryId and the shop; onBuy only
              // sets confirmTarget.
              PrettyList(
              targetType = targetType.value,
              selectedGroup = selectedGroup,
              items = shop.value?.prettyIds ?: emptyList(),
              user = user.value,
              selectedCategoryId = selectedCategoryId.value,
              shop = shop.value,
              onBuy = { item -> confirmTarget.value = item }
              )
            }
          }
      }
    }
  }
}
