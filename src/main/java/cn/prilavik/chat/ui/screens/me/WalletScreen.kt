/*
 * Builds the orange-coin wallet page in Jetpack Compose. WalletScreen owns all page state as
 * remembered MutableState holders and a bill cache keyed by page number. It passes those holders
 * into suspend loaders and composable pieces, which read and write them. On first composition one
 * effect loads the wallet, config, recharge options and withdrawals. A second effect, keyed on the
 * current bill page, fetches any page missing from the cache, so goToPage only has to change the
 * page number. The lower half holds stateless cards, rows and pager controls, plus mappings from
 * transaction types and withdrawal statuses to icons, colors and labels.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.data.model.WithdrawRecord
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.BrandGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.green
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary
import cn.prilavik.chat.util.TimeFmt
import java.util.Calendar
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 账单每页条数。 */
private const val BILL_PAGE_SIZE = 10

/** 线上充值未开放时点"充值"的提示。 */
internal const val rechargeUnavailableReason = "线上充值暂未开放"

/**
 * 橘子币钱包：余额（充值 / 提现入口）、本月收支、分页账单流水、提现记录，以及提现对话框。
 */
@Composable
fun WalletScreen(container: AppContainer, nav: Navigator) {
    // The scope is tied to this composition, so check-in, refresh and the withdrawal follow-up are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Collected with lifecycle awareness; only hasPaymentPassword is read here, to decide whether
    // the withdraw dialog may submit.
    val user by container.appState.user.collectAsStateWithLifecycle()

    // Starts true so the first frame shows the loading state before walletLoadAction has run at
    // all.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val billLoading = remember { mutableStateOf(false) }
    val billFailed = remember { mutableStateOf(false) }
    val showWithdraw = remember { mutableStateOf(false) }
    val withdrawalsExpanded = remember { mutableStateOf(false) }
    val wallet = remember { mutableStateOf<WalletInfo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val config = remember { mutableStateOf<PublicConfig?>(null) }
    val rechargeOptionsEnabled = remember { mutableStateOf(false) }
    val withdrawals = remember { mutableStateOf<List<WithdrawRecord>>(emptyList()) }
    // Bill pages already fetched, keyed by 1-based page number; a page absent here is the signal
    // for the billPage effect to fetch it.
    val billCache = remember { mutableStateMapOf<Int, List<WalletTransaction>>() }
    // Pages are 1-based; page 1 is requested by the billPage effect on first composition, because
    // the cache starts empty.
    val billPage = remember { mutableIntStateOf(1) }
    val billTotal = remember { mutableIntStateOf(0) }
    val pageTxs = remember { mutableStateOf<List<WalletTransaction>>(emptyList()) }
    val listState = rememberLazyListState()

    // A null config, before load or after a failed config fetch, counts as disabled, so both
    // buttons stay greyed until the server says otherwise.
    val rechargeEnabled = config.value?.walletRechargeEnabled == true
    val withdrawEnabled = config.value?.walletWithdrawEnabled == true
    // Month stats come from the transactions embedded in the wallet response, not from the paged
    // bill list, so paging never changes them.
    val transactions = wallet.value?.transactions ?: emptyList()
    // Keyed on the list so the month sums are recomputed only when a new wallet response arrives,
    // not on every recomposition.
    val monthStats = remember(transactions) { currentMonthStats(transactions) }
    // Ceiling division with a floor of one page: billTotal 0 gives 1 page, 10 gives 1, 25 gives
    // (25 + 9) / 10 = 3.
    val pageCount = max(1, (billTotal.intValue + BILL_PAGE_SIZE - 1) / BILL_PAGE_SIZE)
    // 余额卡 0、本月收支 1，账单标题在 2（见 buildWalletItems 的 item 顺序）。
    val billsHeaderIndex = 2

    // Keyed on Unit so the full wallet load runs once per entry into the screen; later reloads go
    // through refresh, check-in or withdrawal.
    LaunchedEffect(Unit) {
        walletLoadAction(loading, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals)
    }
    // 翻到还没缓存的页时去拉这一页；第 1 页也由这里首次加载。
    LaunchedEffect(billPage.intValue) {
        // Read once into a local so the cache check and the load below use the same page even if
        // billPage changes meanwhile.
        val page = billPage.intValue
        // A cached page is skipped because goToPage has already copied it into pageTxs; the effect
        // restarts on each page change.
        if (billCache[page] == null) {
            walletScreenLoadBill(billCache, container, snack, pageTxs, billLoading, billTotal, billPage, billFailed, page)
        }
    }

    // Only plain values are keys: the state holders are stable objects read inside, so the builder
    // is rebuilt only when a derived value such as pageCount or monthStats changes.
    val content = remember(
        scope, container, nav, rechargeEnabled, withdrawEnabled, monthStats, transactions, pageCount, billsHeaderIndex,
    ) {
        // The result is invoked with the scaffold padding below, so it must be something callable
        // as content(padding).
        WalletScreenContent(
            scope, container, loading, wallet, error, snack, config, rechargeOptionsEnabled, withdrawals, refreshing,
            billCache, billPage, pageTxs, billLoading, billTotal, billFailed, listState, rechargeEnabled, withdrawEnabled,
            nav, monthStats, transactions, pageCount, billsHeaderIndex, showWithdraw, withdrawalsExpanded,
        )
    }
    // 每日签到（wallet/checkin）：奖励记入余额与账单（"checkin" 流水），成功后刷新钱包与当前账单页。
    val checkingIn = remember { mutableStateOf(false) }
    // The checkingIn guard ignores repeated taps while a request is in flight; the button is also
    // disabled by the same flag.
    val checkin: () -> Unit = {
        if (!checkingIn.value) {
            checkingIn.value = true
            scope.launch {
                // The error text comes from the exception when it has one, else a fixed retry
                // message; a null result means the call failed.
                val result = attempt({ e -> postSnack(snack, e.message ?: "签到失败，请稍后重试") }) { container.wallet.checkin() }
                // Refreshing after success makes the new balance and the checkin transaction
                // appear without a manual pull.
                if (result != null) {
                    postSnack(snack, "签到成功，+${result.reward} 橘子币，已连续签到 ${result.streak} 天")
                    walletRefreshAction(
                        billCache, refreshing, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals,
                        billPage, pageTxs, billLoading, billTotal, billFailed,
                    )
                }
                // Cleared after the refresh finishes, so the button stays disabled until the
                // updated data is shown.
                checkingIn.value = false
            }
        }
    }
    // The check-in button lives in the top bar; its onClick is the checkin lambda above.
    PageScaffold(
        title = "橘子币钱包",
        onBack = { nav.pop() },
        snackbarHostState = snack,
        actions = {
            TextButton(onClick = checkin, enabled = !checkingIn.value) { Text("签到", color = orange) }
        },
    ) { padding ->
        content(padding)
    }

    // The dialog is shown whenever showWithdraw is true; each exit path resets that flag.
    if (showWithdraw.value) {
        // A missing wallet shows a balance of 0. Without a payment password, submitting is
        // disabled and the user is sent to profile editing instead.
        WithdrawDialog(
            balance = wallet.value?.coins ?: 0,
            submitEnabled = user?.hasPaymentPassword == true,
            onSetupPaymentPassword = {
                showWithdraw.value = false
                nav.push(Route.EditProfile)
            },
            onDismiss = { showWithdraw.value = false },
            onSubmit = { amount, method, payeeName, payee, receiptUri, paymentPassword ->
                val qrUrl = container.media.uploadImage(receiptUri)
                container.wallet.withdraw(amount, method, payeeName, payee, qrUrl, paymentPassword)
            },
            onSubmitted = {
                showWithdraw.value = false
                scope.launch {
                    // The upload and withdraw call run inside onSubmit first. If the image upload
                    // throws, withdraw is never called, and this follow-up runs only after
                    // onSubmitted.
                    walletWithdrawSubmit(
                        snack, container, wallet, error, config, rechargeOptionsEnabled, withdrawals,
                        billCache, pageTxs, billLoading, billTotal, billPage, billFailed,
                    )
                }
            },
        )
    }
}

/** 本月（本地时区）收入与支出，按钱包接口返回的最近流水计算。 */
private fun currentMonthStats(transactions: List<WalletTransaction>): MonthStats {
    // Both calendars use the device's default time zone, so "this month" is the local calendar
    // month.
    val now = Calendar.getInstance()
    // One Calendar is reused for each transaction instead of allocating one per item.
    val then = Calendar.getInstance()
    // Amounts are summed as Int; income and expense are both kept as non-negative totals.
    var income = 0
    var expense = 0
    // Example in the current month: amounts +5, -3 and 0 give income 5 and expense 3, since zero
    // counts as income.
    for (tx in transactions) {
        then.timeInMillis = tx.createdAt
        // Both year and month must match; comparing only the month would also count the same month
        // of earlier years.
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR) || then.get(Calendar.MONTH) != now.get(Calendar.MONTH)) continue
        // Expense stores the magnitude, so -3 adds 3, and WalletMonthStats adds the minus sign
        // when drawing it.
        if (tx.amount >= 0) income += tx.amount else expense += -tx.amount
    }
    return MonthStats(income, expense)
}

/** 运行 block，取消照常抛出，其他失败转成 null 并交给 onError。 */
private suspend inline fun <T> attempt(onError: (Exception) -> Unit = {}, block: () -> T): T? =
    try {
        // Whatever block returns is passed through; a block returning null looks the same to
        // callers as a failure.
        block()
    } catch (e: CancellationException) {
        // Cancellation must propagate, so the coroutine really stops and the caller's finally
        // blocks and flags run as cancelled.
        throw e
    } catch (e: Exception) {
        // Only Exception is caught, so Errors still propagate. onError runs before null is
        // returned, so error state is set first.
        onError(e)
        null
    }

/** 在当前协程下开一个子协程显示提示，不让调用方等提示消失。 */
private suspend fun postSnack(snack: SnackbarHostState, message: String) {
    // The new job is a child of the caller's Job, so it returns at once but is cancelled together
    // with the caller.
    CoroutineScope(coroutineContext).launch { snack.showSnackbar(message) }
}

/**
 * 拉钱包余额（同时写回会话用户的金币）、公共配置、充值选项与提现记录。
 * 钱包本身失败才算页面错误；已有数据时只提示。其余几项失败各自忽略。
 */
internal suspend fun walletScreenLoad(
    container: AppContainer,
    snack: SnackbarHostState,
    wallet: MutableState<WalletInfo?>,
    error: MutableState<String?>,
    config: MutableState<PublicConfig?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    withdrawals: MutableState<List<WithdrawRecord>>,
) {
    // The wallet fetch is the only one whose failure writes error; for the others a null from
    // attempt is ignored.
    val loaded = attempt({ e ->
        val message = e.message ?: "钱包加载失败"
        // error is set even when old data exists; the UI decides between a full error view and
        // keeping stale data.
        error.value = message
        // With no wallet yet, the error view alone reports the failure; with data already shown,
        // the snackbar is the only sign.
        if (wallet.value != null) postSnack(snack, message)
    }) { container.wallet.wallet() }
    // A successful reload clears any earlier error; a failed one leaves the previous wallet in
    // place.
    if (loaded != null) {
        wallet.value = loaded
        error.value = null
    }
    // On failure the previous config is kept, so the recharge and withdraw buttons keep their last
    // known state.
    attempt { container.wallet.publicConfig() }?.let { config.value = it }
    val options = attempt { container.wallet.rechargeOptions() }
    // Recharge counts as usable only if the call succeeded, the server enabled it and at least one
    // channel exists; any failure sets false.
    rechargeOptionsEnabled.value = options != null && options.enabled && options.channels.isNotEmpty()
    // Withdrawals keep their old list if this fetch fails.
    attempt { container.wallet.withdrawals() }?.let { withdrawals.value = it }
}

/**
 * 拉第 page 页账单（每页 10 条）写入缓存，并把它设为当前页。失败时置 billFailed，已有行时另给提示。
 */
internal suspend fun walletScreenLoadBill(
    cache: SnapshotStateMap<Int, List<WalletTransaction>>,
    container: AppContainer,
    snack: SnackbarHostState,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    billTotal: MutableIntState,
    billPage: MutableIntState,
    billFailed: MutableState<Boolean>,
    page: Int,
) {
    // billLoading is set before the request and cleared in finally, so every exit, cancellation
    // included, ends the loading state.
    billLoading.value = true
    billFailed.value = false
    try {
        // The offset comes from the 1-based page: page 3 requests offset 20 and limit 10, i.e.
        // items 21 to 30.
        val result = container.wallet.transactions((page - 1) * BILL_PAGE_SIZE, BILL_PAGE_SIZE)
        // The page is cached before it is shown, so returning to it later via goToPage skips the
        // network.
        cache[page] = result.transactions
        // The server total drives pageCount, so a changed total reshapes the pager after every
        // page load.
        billTotal.intValue = result.total
        // Setting billPage to the same value the effect already holds does not restart the effect.
        billPage.intValue = page
        pageTxs.value = result.transactions
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // billFailed lets the UI offer a retry; the failed page stays out of the cache, so
        // revisiting it fetches again.
        billFailed.value = true
        // If the list is empty, for example after goToPage cleared it, the failure is shown
        // through billFailed alone, not a snackbar.
        if (pageTxs.value.isNotEmpty()) postSnack(snack, e.message ?: "账单加载失败")
    } finally {
        billLoading.value = false
    }
}

/**
 * 翻到第 p 页（限定在 1..pageCount）：有缓存直接显示，否则清空当前行等待加载（WalletScreen 按页码去拉），
 * 并把列表滚回账单标题。
 */
internal fun goToPage(
    pageCount: Int,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    scope: CoroutineScope,
    billPage: MutableIntState,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    listState: LazyListState,
    billsHeaderIndex: Int,
    p: Int,
) {
    // Out-of-range requests are clamped; with pageCount 3, p = 0 becomes 1 and p = 7 becomes 3.
    // The inner max keeps the range valid even if pageCount is 0.
    val target = p.coerceIn(1, max(1, pageCount))
    // Returning early avoids an extra scroll and a cleared list when the pager asks for the page
    // already shown.
    if (target == billPage.intValue) return
    val cached = billCache[target]
    // Changing billPage restarts the effect in WalletScreen, which fetches the page when the cache
    // has no entry.
    billPage.intValue = target
    if (cached != null) {
        pageTxs.value = cached
    } else {
        // Rows of the old page are cleared so they are not shown under the new page number while
        // loading.
        pageTxs.value = emptyList()
        // Set here so the loading state shows in the same frame, before the effect's fetch sets it
        // again.
        billLoading.value = true
    }
    // Scrolling runs in its own coroutine so this function stays non-suspending and callable from
    // a click handler.
    scope.launch { listState.animateScrollToItem(billsHeaderIndex) }
}

internal fun setWalletScreenLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setWalletScreenRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getWalletScreenBillPage(state: MutableIntState): Int = state.intValue

/** 下拉刷新（WalletScreenAction 的入口）。 */
internal fun walletScreenAction(
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    billPage: MutableIntState,
    snack: SnackbarHostState,
    container: AppContainer,
    wallet: MutableState<WalletInfo?>,
    error: MutableState<String?>,
    config: MutableState<PublicConfig?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    withdrawals: MutableState<List<WithdrawRecord>>,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    billTotal: MutableIntState,
    billFailed: MutableState<Boolean>,
) {
    // Returns at once; the refresh runs in scope and stops with it when the screen's scope is
    // cancelled.
    scope.launch {
        walletRefreshAction(
            billCache, refreshing, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals,
            billPage, pageTxs, billLoading, billTotal, billFailed,
        )
    }
}

/** 下拉刷新（WalletScreenContentAction 的入口，参数顺序不同）。 */
internal fun walletScreenContentAction(
    scope: CoroutineScope,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    refreshing: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    wallet: MutableState<WalletInfo?>,
    error: MutableState<String?>,
    config: MutableState<PublicConfig?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    withdrawals: MutableState<List<WithdrawRecord>>,
    billPage: MutableIntState,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    billTotal: MutableIntState,
    billFailed: MutableState<Boolean>,
) {
    // Same refresh as walletScreenAction; only the parameter order differs, and the call into
    // walletRefreshAction is identical.
    scope.launch {
        walletRefreshAction(
            billCache, refreshing, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals,
            billPage, pageTxs, billLoading, billTotal, billFailed,
        )
    }
}

/** 余额卡：橘子币余额与充值 / 提现按钮（未开放的按钮置灰）。 */
@Composable
internal fun WalletBalanceCard(
    coinBalance: Int,
    rechargeEnabled: Boolean,
    withdrawEnabled: Boolean,
    onRecharge: () -> Unit,
    onWithdraw: () -> Unit,
) {
    // The outer padding is applied before the clip, so it becomes a margin outside the gradient;
    // the inner padding sits inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 14.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(BrandGradient)
            .padding(horizontal = 18.dp, vertical = 18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("橘子币余额", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        // The balance is shown as a raw integer with no grouping or unit formatting.
        Text("$coinBalance", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons take equal weight, so they split the row width evenly with a 12 dp gap.
            WalletActionButton("充值", filled = true, enabled = rechargeEnabled, onClick = onRecharge, modifier = Modifier.weight(1f))
            WalletActionButton("提现", filled = false, enabled = withdrawEnabled, onClick = onWithdraw, modifier = Modifier.weight(1f))
        }
    }
}

/** 未开放（配置关闭）的按钮置灰且不可点。 */
@Composable
private fun WalletActionButton(text: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(50)
    // A filled button draws a white background and an outlined one draws a white border; each is
    // dimmed when disabled.
    Box(
        modifier
            .clip(shape)
            .then(if (filled) Modifier.background(Color.White.copy(alpha = if (enabled) 1f else 0.55f)) else Modifier.border(1.dp, Color.White.copy(alpha = if (enabled) 0.9f else 0.5f), shape))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled buttons append 未开放 to the label; filled buttons keep orange text either way,
        // outlined ones fade to 0.7 alpha.
        Text(
            if (enabled) text else "$text（未开放）",
            color = if (filled) orange else Color.White.copy(alpha = if (enabled) 1f else 0.7f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 本月收支两栏。 */
@Composable
internal fun WalletMonthStats(stats: MonthStats) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(cardWhite)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plus sign is always added, so zero income reads +0.
        MonthStatCell("本月收入", "+${stats.income}", green, Modifier.weight(1f))
        // A thin vertical rule between the two equal-weight cells.
        Box(Modifier.width(0.5.dp).height(32.dp).background(divider))
        // expense is stored as a positive total, so the minus is added here: an expense of 3 reads
        // -3.
        MonthStatCell("本月支出", "-${stats.expense}", orange, Modifier.weight(1f))
    }
}

@Composable
private fun MonthStatCell(label: String, value: String, color: Color, modifier: Modifier) {
    // Each cell is centered within its equal-weight half of the row.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 分区标题：小图标、标题与右侧说明。 */
@Composable
internal fun WalletSectionTitle(accent: ImageVector, title: String, subtitle: String?) {
    // The title takes the remaining width through weight, so the subtitle stays pinned at the
    // right edge.
    Row(
        Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(accent, contentDescription = null, tint = orange, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // A null subtitle leaves the right side empty; an empty string would still add an empty
        // Text.
        if (subtitle != null) Text(subtitle, color = textTertiary, fontSize = 12.sp)
    }
}

/** 按流水类型选图标与颜色；未知类型按收支方向。 */
internal fun txVisual(tx: WalletTransaction): TxVisual {
    // Lowercasing makes the prefix checks case-insensitive; for example, RECHARGE_ALIPAY matches
    // recharge.
    val t = tx.type.lowercase()
    // Branches are tried in order and the first matching prefix wins; only types matching no
    // prefix fall back to the amount sign.
    return when {
        t.startsWith("recharge") -> TxVisual(Icons.Filled.AccountBalanceWallet, Color(0xFF34C759))
        t.startsWith("withdraw") -> TxVisual(Icons.Filled.Payments, Color(0xFF2B7BD6))
        t.startsWith("checkin") -> TxVisual(Icons.Filled.EventAvailable, Color(0xFF34C759))
        // Both spellings of the red packet prefix map to the same icon and color.
        t.startsWith("red_packet") || t.startsWith("redpacket") -> TxVisual(Icons.Filled.Redeem, Color(0xFFE5484D))
        t.startsWith("transfer") -> TxVisual(Icons.Filled.SwapHoriz, Color(0xFFFF8A1E))
        t.startsWith("gift") -> TxVisual(Icons.Filled.CardGiftcard, Color(0xFFE5484D))
        t.startsWith("vip") -> TxVisual(Icons.Filled.WorkspacePremium, Color(0xFFD9A21B))
        t.startsWith("pretty") -> TxVisual(Icons.Filled.Diamond, Color(0xFF7C4DFF))
        t.startsWith("invite") || t.startsWith("signup") -> TxVisual(Icons.Filled.PersonAdd, Color(0xFFFF8A1E))
        // Zero amounts count as incoming and get the green down arrow.
        tx.amount >= 0 -> TxVisual(Icons.Filled.ArrowDownward, Color(0xFF34C759))
        else -> TxVisual(Icons.Filled.ArrowUpward, Color(0xFFFF8A1E))
    }
}

/** 一条流水：类型图标、标题、时间，右侧带符号的金额。 */
@Composable
internal fun WalletTransactionRow(tx: WalletTransaction) {
    // Computed on each recomposition; it is a cheap chain of string prefix checks.
    val visual = txVisual(tx)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(visual.tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(visual.icon, contentDescription = null, tint = visual.tint, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Fallback chain: a blank title shows the type, and if both are blank the fixed label
            // 账单 is shown.
            Text(tx.title.ifBlank { tx.type.ifBlank { "账单" } }, color = textMain, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Times of 0 or less are treated as missing, and the time line is omitted rather than
            // showing a date near 1970.
            if (tx.createdAt > 0) {
                Spacer(Modifier.height(2.dp))
                Text(TimeFmt.fullTime(tx.createdAt), color = textTertiary, fontSize = 11.sp)
            }
        }
        // Negative amounts already carry their minus sign, so only non-negative ones get a plus;
        // zero reads +0.
        Text(
            if (tx.amount >= 0) "+${tx.amount}" else "${tx.amount}",
            color = if (tx.amount >= 0) green else textMain,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 账单翻页：上一页、页码、下一页。 */
@Composable
internal fun WalletBillPager(page: Int, total: Int, onPage: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(cardWhite).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On page 1 the previous arrow is disabled; the requested page is clamped again in
        // goToPage anyway.
        PagerArrow(Icons.Filled.ChevronLeft, "上一页", enabled = page > 1) { onPage(page - 1) }
        // With page 2 and total 3 the label reads 第 2 / 3 页.
        Text(
            "第 $page / $total 页",
            color = textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        // page equal to total disables next; with a single page, both arrows are disabled.
        PagerArrow(Icons.Filled.ChevronRight, "下一页", enabled = page < total) { onPage(page + 1) }
    }
}

@Composable
private fun PagerArrow(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // The label text sits next to the icon, which has no contentDescription of its own.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled arrows use the tertiary color for both icon and label.
        Icon(icon, contentDescription = null, tint = if (enabled) orange else textTertiary, modifier = Modifier.size(18.dp))
        Text(label, color = if (enabled) orange else textTertiary, fontSize = 13.sp)
    }
}

/** 一条提现记录：方式与账号、时间、状态，右侧金额；备注（如驳回原因）另起一行。 */
@Composable
internal fun WithdrawRecordRow(record: WithdrawRecord, showDivider: Boolean) {
    // Status text and color come from one lookup, so unknown statuses show their raw text in the
    // secondary color.
    val (statusText, statusColor) = withdrawStatus(record.status)
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Only alipay and wechat are translated; any other method is shown raw, and a
                // blank method shows 提现.
                val method = when (record.method) {
                    "alipay" -> "支付宝"
                    "wechat" -> "微信"
                    else -> record.method.ifBlank { "提现" }
                }
                // Blank parts are dropped before joining: name A with a blank number gives A, and
                // both present gives A · 123.
                val account = listOf(record.accountName, record.accountNo).filter { it.isNotBlank() }.joinToString(" · ")
                Text(
                    if (account.isBlank()) method else "$method · $account",
                    color = textMain,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // An empty Text is still emitted when the time is missing, so rows keep the same
                // line layout.
                Text(if (record.createdAt > 0) TimeFmt.fullTime(record.createdAt) else "", color = textTertiary, fontSize = 11.sp)
                // The remark line appears only when non-blank.
                if (record.remark.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(record.remark, color = textSecondary, fontSize = 11.sp)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The amount is shown without a sign, unlike transaction rows.
                Text("${record.amount}", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(statusColor.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 1.dp),
                ) {
                    Text(statusText, color = statusColor, fontSize = 11.sp)
                }
            }
        }
        // The caller decides which rows get a divider, typically all but the last.
        if (showDivider) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = divider)
    }
}

/**
 * Statuses are lowercased first, so matching ignores case; an empty status counts as under review.
 */
@Composable
private fun withdrawStatus(status: String): Pair<String, Color> = when (status.lowercase()) {
    "", "pending", "processing", "reviewing" -> "审核中" to orange
    "approved", "paid", "success", "succeeded", "completed", "done" -> "已到账" to green
    "rejected", "failed", "refused" -> "已驳回" to danger
    "cancelled", "canceled" -> "已取消" to textSecondary
    else -> status to textSecondary
}
