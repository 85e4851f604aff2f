/*
 * Renders the account switcher body: an empty-state message when there are no accounts, otherwise
 * a lazy list with one hint row followed by one row per account. The row callbacks, scope and
 * shared mutable states are handed unchanged to each AccountSwitchItem. This function itself only
 * reads `adding`, which lays a dimmed, centered progress card over everything.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.theme.cardWhite

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AccountSwitchContent(
    padding: PaddingValues,
    accounts: List<LocalAccount>,
    current: User?,
    busy: Boolean,
    scope: CoroutineScope,
    appState: AppState,
    onSwitched: () -> Unit,
    container: AppContainer,
    onAddAccount: () -> Unit,
    switchingId: MutableState<Long?>,
    snack: SnackbarHostState,
    removeTarget: MutableState<LocalAccount?>,
    adding: MutableState<Boolean>
) {
    // The caller's padding is applied once on the outer Box, so the list and the overlay both sit
    // inside it.
    Box(Modifier.fillMaxSize().padding(padding)) {
        // An empty list skips the LazyColumn entirely, so the hint row is not shown either.
        if (accounts.isEmpty()) {
            EmptyState(
                Icons.Filled.Person,
                title = "还没有可切换的账号",
                subtitle = "登录其他账号后会自动出现在这里"
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(key = "account-switch-hint") {
                    AccountSwitchHint()
                }
                // Rows are keyed by userId, so each id may appear only once in accounts, because
                // LazyColumn rejects duplicate keys. Stable keys also keep each row's state with
                // its own account when the list changes.
                items(accounts, key = { it.userId }) { acc ->
                    AccountSwitchItem(
                        acc = acc,
                        busy = busy,
                        current = current,
                        scope = scope,
                        appState = appState,
                        onSwitched = onSwitched,
                        container = container,
                        onAddAccount = onAddAccount,
                        switchingId = switchingId,
                        snack = snack,
                        removeTarget = removeTarget
                    )
                }
            }
        }
        // Reading adding.value here makes this composition track it, so changing the flag shows or
        // hides the overlay. It comes after the list in the Box, so it draws on top of the rows.
        if (adding.value) {
            Box(
                Modifier.fillMaxSize().background(Color(0x33000000)),
                contentAlignment = Alignment.Center
            ) {
                Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                    AccountSwitchAddingIndicator()
                }
            }
        }
    }
}
