/*
 * Builds one account card for each LazyColumn index. invoke reads the account at that index and
 * compares its userId with the current user's id and with switchingId to set the card's flags. It
 * then wires the switch and menu actions. The selection state is shared with the caller through
 * State and MutableState.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

/**
 * The LazyColumn `items {}` body: renders one account card, marking the current and the
 * switching account, with actions to switch to it or open its removal menu.
 */
class AccountSwitchItemContent(
    private val items: List<LocalAccount>,
    private val busy: Boolean,
    private val current: State<User?>,
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val onSwitched: () -> Unit,
    private val container: AppContainer,
    private val onAddAccount: () -> Unit,
    private val switchingId: MutableState<Long?>,
    private val snack: SnackbarHostState,
    private val removeTarget: MutableState<LocalAccount?>
) {
    /**
     * index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val account = items[index]
        // For example, if switchingId holds 7 and account.userId is 7, the card shows as
        // switching. onSwitch passes every dependency plus this account to switchTo. onOpenMenu
        // stores the account in removeTarget.
        AccountCard(
            account = account,
            isCurrent = current.value?.id == account.userId,
            isSwitching = switchingId.value == account.userId,
            enabled = !busy,
            onSwitch = {
                switchTo(busy, scope, current, switchingId, onSwitched, container, snack, onAddAccount, appState, account)
            },
            onOpenMenu = { removeTarget.value = account }
        )
    }
}
