/*
 * Runs a shop for buying a personal or group number, paid with coins. All screen state lives in
 * remembered MutableState holders. The same holders go to PrettyIdShopScreenBody and to the
 * top-level loaders, which write results back into them. A LaunchedEffect keyed on the target type
 * reloads the shop, and in group mode the owned groups, each time the tab changes. Buying is a
 * chain of two dialogs: a non-null confirmTarget opens the confirm dialog, whose confirm moves the
 * item into payTarget. That opens the password dialog, which calls the wallet and then reloads.
 * The other composables render header, group picker, chips, list and cards from plain values and
 * callbacks.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.PrettyCategory
import cn.prilavik.chat.data.model.PrettyIdInfo
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PaymentPasswordDialog
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.BrandGradient
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.chipBg
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.groupPrettyPurple
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 个人 / 群靓号两个购买对象。 */
private val prettyTargetTabs = listOf(PrettyTargetTab("user", "个人靓号"), PrettyTargetTab("group", "群靓号"))

/**
 * 靓号商城：个人靓号或为自己的群购买群靓号。按分类浏览，购买先确认，再输支付密码，用橘子币支付。
 */
@Composable
fun PrettyIdShopScreen(container: AppContainer, nav: Navigator, targetType: String, groupId: Long?) {
    // The scope belongs to this composition, so purchase coroutines launched from dialog callbacks
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Collects the user flow only while the lifecycle is at least STARTED. The password dialog
    // reads hasPaymentPassword from it.
    val user = container.appState.user.collectAsStateWithLifecycle()

    val shop = remember { mutableStateOf<ShopInfo?>(null) }
    // remember has no key here, so only the first targetType argument seeds this state. Later tab
    // changes go through this holder.
    val target = remember { mutableStateOf(targetType) }
    val groups = remember { mutableStateOf<List<Group>?>(null) }
    // Seeded from the groupId argument. loadGroups replaces it with the first owned group when the
    // id is not among the owned groups.
    val selectedGroupId = remember { mutableStateOf(groupId) }
    val groupsLoading = remember { mutableStateOf(false) }
    val groupsError = remember { mutableStateOf<String?>(null) }
    val selectedCategoryId = remember { mutableStateOf<Long?>(null) }
    // Starts true because the effect below begins loading on the first composition.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // A non-null value opens the confirm dialog, and a non-null payTarget opens the password
    // dialog. The item moves from the first to the second on confirm.
    val confirmTarget = remember { mutableStateOf<PrettyIdInfo?>(null) }
    val payTarget = remember { mutableStateOf<PrettyIdInfo?>(null) }
    val payError = remember { mutableStateOf<String?>(null) }
    val paying = remember { mutableStateOf(false) }
    // Recomputed on every recomposition. It is null while groups are unloaded or when no owned
    // group matches the selected id.
    val selectedGroup = groups.value?.firstOrNull { it.id == selectedGroupId.value }

    // 切换个人 / 群时重新拉对应的商品（分类清回"全部"）；群模式还要拉自己的群。
    LaunchedEffect(target.value) {
        selectedCategoryId.value = null
        if (target.value == "group" && groups.value == null) {
            // A child launch lets the group list load at the same time as the shop instead of
            // before it.
            launch { loadGroups(container, groupsLoading, groups, selectedGroupId, groupsError) }
        }
        loadShopWithLoading(loading, target, container, shop, error)
    }

    // Only selectedGroup is passed as a plain value, so it is a key. The rest are state holders
    // whose reads inside the body see updates without rebuilding it.
    val body = remember(scope, container, nav, selectedGroup) {
        PrettyIdShopScreenBody(
            scope, container, nav, shop, user, target, groups, selectedGroupId, groupsLoading, groupsError,
            selectedCategoryId, loading, error, refreshing, selectedGroup, confirmTarget,
        )
    }
    PageScaffold(title = "靓号商城", onBack = { nav.pop() }, snackbarHostState = snack) { padding ->
        body(padding)
    }

    val isGroup = target.value == "group"
    confirmTarget.value?.let { item ->
        ConfirmDialog(
            title = if (isGroup) "购买群靓号" else "购买靓号",
            message = if (isGroup) {
                "确认花费 ${item.priceCoins} 橘子币，为群「${selectedGroup?.name ?: "未选择"}」购买群靓号 ${item.displayNumber}？"
            } else {
                "确认花费 ${item.priceCoins} 橘子币购买靓号 ${item.displayNumber}？购买后将替换你当前的橘子号。"
            },
            confirmText = "购买",
            onConfirm = {
                confirmTarget.value = null
                if (isGroup && selectedGroup == null) {
                    scope.launch { snack.showSnackbar("请先选择要购买靓号的群") }
                } else if (!paying.value) {
                    payError.value = null
                    payTarget.value = item
                }
            },
            onDismiss = { confirmTarget.value = null },
        )
    }

    payTarget.value?.let { item ->
        PaymentPasswordDialog(
            title = "购买靓号 ${item.displayNumber}",
            message = "将花费 ${item.priceCoins} 橘子币。",
            hasPaymentPassword = user.value?.hasPaymentPassword == true,
            loading = paying.value,
            error = payError.value,
            onConfirm = { pwd ->
                if (!paying.value) {
                    // paying is set synchronously, before the launch, so a second tap in the same
                    // frame already sees true and is ignored.
                    paying.value = true
                    payError.value = null
                    // The group id is captured at tap time, so changing the selected group during
                    // the request does not change what was bought.
                    val forGroup = if (isGroup) selectedGroupId.value else null
                    scope.launch {
                        try {
                            if (forGroup != null) {
                                container.wallet.buyGroupPrettyId(item, forGroup, pwd)
                            } else {
                                container.wallet.buyPrettyId(item, pwd)
                            }
                            // The dialog is closed and paying cleared before the reloads run, so
                            // the user does not wait on them.
                            payTarget.value = null
                            paying.value = false
                            // showSnackbar suspends until the snackbar is dismissed. Launching it
                            // as a child keeps the reloads below from waiting on it.
                            launch { snack.showSnackbar("购买成功") }
                            // After a group purchase the group list is refetched so the group's
                            // number fields reflect it. The shop is then reloaded for the current
                            // tab.
                            if (forGroup != null) loadGroups(container, groupsLoading, groups, selectedGroupId, groupsError)
                            loadShop(container, shop, error, target.value)
                        } catch (e: CancellationException) {
                            paying.value = false
                            throw e
                        } catch (e: Exception) {
                            paying.value = false
                            // On failure the dialog stays open showing the message, so the user
                            // can retry with another password.
                            payError.value = e.message ?: "购买失败，请稍后重试"
                        }
                    }
                }
            },
            onDismiss = { if (!paying.value) { payTarget.value = null; payError.value = null } },
            onSetPassword = { payTarget.value = null; nav.push(Route.EditProfile) },
        )
    }
}

/** 拉商店（个人或群靓号、会员等级与余额）；失败只记录错误，已有数据保留。 */
internal suspend fun loadShop(
    container: AppContainer,
    shop: MutableState<ShopInfo?>,
    error: MutableState<String?>,
    targetType: String = "user",
) {
    try {
        // The error is cleared only on success. On failure shop.value keeps its previous contents,
        // so the list stays visible beside the error.
        shop.value = container.wallet.shop(targetType)
        error.value = null
    } catch (e: CancellationException) {
        // Rethrown so a cancelled load stops instead of being recorded as an error message.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败，请稍后重试"
    }
}

/** 拉自己创建的群（群靓号只能为自己的群购买）；没选过或原选择已不在列表时选第一个。 */
internal suspend fun loadGroups(
    container: AppContainer,
    groupsLoading: MutableState<Boolean>,
    groups: MutableState<List<Group>?>,
    selectedGroupId: MutableState<Long?>,
    groupsError: MutableState<String?>,
) {
    groupsLoading.value = true
    try {
        val me = container.session.currentUserId
        // Keeps only groups whose ownerId equals the current session user id.
        val owned = container.social.myGroups().filter { it.ownerId == me }
        groups.value = owned
        groupsError.value = null
        // For example, a selected id of 7 with owned ids [3, 5] becomes 3. A selected id of 5 is
        // kept. An empty list sets it to null.
        if (owned.none { it.id == selectedGroupId.value }) selectedGroupId.value = owned.firstOrNull()?.id
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        groupsError.value = e.message ?: "群列表加载失败"
    } finally {
        // The finally block resets the flag after success, failure and cancellation alike.
        groupsLoading.value = false
    }
}

/** 下拉刷新：重新拉商店，群模式时也重新拉群。 */
internal fun refreshAll(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    targetType: MutableState<String>,
    container: AppContainer,
    shop: MutableState<ShopInfo?>,
    error: MutableState<String?>,
    groupsLoading: MutableState<Boolean>,
    groups: MutableState<List<Group>?>,
    selectedGroupId: MutableState<Long?>,
    groupsError: MutableState<String?>,
) {
    // Re-entry guard: the flag is set before the launch, so pulls during a running refresh are
    // dropped.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            // The type is read once so both loads use the same tab even if the user switches
            // during the refresh.
            val type = targetType.value
            // Unlike the tab-switch effect, groups load here before the shop, one after the other.
            if (type == "group") loadGroups(container, groupsLoading, groups, selectedGroupId, groupsError)
            loadShop(container, shop, error, type)
        } finally {
            // Both loaders swallow ordinary errors themselves. This finally still clears the flag
            // on cancellation.
            refreshing.value = false
        }
    }
}

/** 切换购买对象（"user" / "group"）；重新加载由 PrettyIdShopScreen 按 targetType 触发。 */
internal fun switchTarget(targetType: MutableState<String>, type: String) {
    targetType.value = type
}

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 顶部：余额与"个人靓号 / 群靓号"切换。 */
@Composable
internal fun ShopHeader(coins: Int, targetType: String, onTargetTypeChange: (String) -> Unit) {
    // The first padding is the outer margin, applied before the clip. The second is the inner
    // spacing inside the gradient.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(BrandGradient)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text("橘子币余额", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
        Text("$coins", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.25f)).padding(3.dp),
        ) {
            // The selected tab is not clickable, so tapping it again never calls
            // onTargetTypeChange.
            prettyTargetTabs.forEach { tab ->
                val selected = tab.type == targetType
                Box(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) Color.White else Color.Transparent)
                        .clickable(enabled = !selected) { onTargetTypeChange(tab.type) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    Text(
                        tab.label,
                        color = if (selected) orange else Color.White,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/** 群模式：选择为哪个群购买；加载中、失败重试、没有自己的群时去建群。 */
@Composable
internal fun GroupSelector(
    groups: List<Group>?,
    selectedGroupId: Long?,
    loading: Boolean,
    error: String?,
    onSelect: (Long) -> Unit,
    onRefresh: () -> Unit,
    onOpenCreateGroup: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 10.dp)) {
        Text("为哪个群购买", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        // Branches are checked in order. The spinner and error show only while groups is null, so
        // a reload or later error over an existing list keeps the list. For example, loading true
        // with groups [a] falls through to the row.
        when {
            loading && groups == null -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                CircularProgressIndicator(Modifier.size(14.dp), color = orange, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("正在加载群列表…", color = textSecondary, fontSize = 12.sp)
            }
            error != null && groups == null -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                // weight with fill false lets a long error shrink, so the retry link stays on
                // screen.
                Text(error, color = danger, fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(8.dp))
                Text("重试", color = orange, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onRefresh))
            }
            // This is reached with an empty list, or with null and neither loading nor an error,
            // as before the first load.
            groups.isNullOrEmpty() -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                Text("你还没有自己创建的群", color = textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Text("去建群", color = orange, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenCreateGroup))
            }
            else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each chip's state with its group if the list order changes.
                items(groups, key = { it.id }) { g ->
                    val selected = g.id == selectedGroupId
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) orangeSoft else cardWhite)
                            .border(1.dp, if (selected) orange.copy(alpha = 0.45f) else Color.Transparent, RoundedCornerShape(12.dp))
                            .clickable { onSelect(g.id) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // A blank group name falls back to a generic label.
                        Text(g.name.ifBlank { "群聊" }, color = if (selected) orange else textMain, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            if (g.groupHasPretty) "群号 ${g.displayGroupNo}" else "${g.memberCount} 人",
                            color = if (g.groupHasPretty) groupPrettyPurple else textTertiary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/** 分类标签：全部 + 各分类（带数量）。 */
@Composable
internal fun CategoryTabs(
    categories: List<PrettyCategory>,
    allCount: Int,
    selectedCategoryId: Long?,
    onSelect: (Long?) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The "all" chip has a string key and categories use their ids, so the keys cannot
        // collide. Its count comes from the caller, not from categories.
        item(key = "all") { CategoryChip("全部 $allCount", selectedCategoryId == null) { onSelect(null) } }
        items(categories, key = { it.id }) { c ->
            CategoryChip(if (c.count > 0) "${c.name} ${c.count}" else c.name, selectedCategoryId == c.id) { onSelect(c.id) }
        }
    }
}

@Composable
private fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) orange else chipBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (selected) Color.White else textSecondary, fontSize = 12.sp)
    }
}

/**
 * 靓号列表：按分类分组（分类标题 + 两列卡片），可按分类筛选；没有可买的靓号时给空态。
 */
@Composable
internal fun PrettyList(
    targetType: String,
    selectedGroup: Group?,
    items: List<PrettyIdInfo>,
    user: User?,
    selectedCategoryId: Long?,
    shop: ShopInfo?,
    onBuy: (PrettyIdInfo) -> Unit,
) {
    // A null category id means no filter.
    val shown = if (selectedCategoryId == null) items else items.filter { it.categoryId == selectedCategoryId }
    // 分类顺序跟商店给的分类顺序；不在分类表里的放在最后。
    val order = shop?.categories?.mapIndexed { i, c -> c.id to i }?.toMap() ?: emptyMap()
    // groupBy keeps first-appearance order and sortedBy is stable, so categories with equal rank
    // keep their encounter order.
    val sections = shown.groupBy { it.categoryId }.entries.sortedBy { order[it.key] ?: Int.MAX_VALUE }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // With nothing shown, sections is also empty, so only the empty-state item is emitted.
        if (shown.isEmpty()) {
            item(key = "pretty-empty") { PrettyListEmptyItem(targetType).invoke(this) }
        }
        sections.forEach { (categoryId, categoryItems) ->
            item(key = "pretty-cat-$categoryId") { CategoryHeaderItem(categoryItems).invoke(this) }
            // chunked(2) makes rows of at most two. For example, 5 items give rows 0, 1 and 2
            // holding 2, 2 and 1 items, each with a unique key.
            categoryItems.chunked(2).forEachIndexed { row, rowItems ->
                item(key = "pretty-row-$categoryId-$row") {
                    PrettyRowItem(rowItems, targetType, selectedGroup, user?.orangeId, onBuy).invoke(this)
                }
            }
        }
    }
}

/** 分类标题：分类名与数量。 */
@Composable
internal fun CategoryHeader(items: List<PrettyIdInfo>) {
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Diamond, contentDescription = null, tint = prettyPurple, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        // Every item in a section shares one categoryId, so the first item's label names the whole
        // section. The fallback covers an empty list.
        Text(items.firstOrNull()?.categoryLabel ?: "其他靓号", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        Text("${items.size} 个", color = textTertiary, fontSize = 12.sp)
    }
}

/** 靓号卡：号码、标题、价格与购买按钮；已属于自己（或所选群）的显示"当前使用"。 */
@Composable
internal fun PrettyIdCard(
    info: PrettyIdInfo,
    targetType: String,
    isBelonging: Boolean,
    modifier: Modifier = Modifier,
    onBuy: () -> Unit,
) {
    // Group mode uses a different accent for text and border than personal mode.
    val accent = if (targetType == "group") groupPrettyPurple else prettyPurple
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(cardWhite)
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        Text(info.displayNumber, color = accent, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        // A blank title falls back to the category label.
        Text(info.displayTitle.ifBlank { info.categoryLabel }, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${info.priceCoins}", color = orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // weight(1f) makes the unit text take the spare width, pushing the button to the right
            // edge.
            Text(" 橘子币", color = textTertiary, fontSize = 10.sp, modifier = Modifier.weight(1f))
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isBelonging) chipBg else orange)
                    .clickable(enabled = !isBelonging, onClick = onBuy)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(if (isBelonging) "当前使用" else "购买", color = if (isBelonging) textSecondary else Color.White, fontSize = 12.sp)
            }
        }
    }
}
