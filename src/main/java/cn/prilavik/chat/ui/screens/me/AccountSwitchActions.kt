/*
 * Renders the add-account section of the account switcher as a padded full-width column holding a
 * primary button and a small hint beneath it. A click hands the busy flag, coroutine scope, shared
 * adding state, callback and app state to addAccount, which decides what happens next. The button
 * is disabled while busy and shows a loading indicator while adding holds true.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope

/**
 * The dependencies are held as fields so that invoke can be called like a composable function.
 * adding is shared MutableState, so when it is written elsewhere, the button that reads it
 * recomposes.
 */
internal class AccountSwitchActions(
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val onAddAccount: () -> Unit,
    private val adding: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // enabled uses the busy value fixed at construction, so it changes only when a new
            // instance is composed. loading reads adding.value during composition.
            PrimaryButton(
                text = "添加账号",
                onClick = { addAccount(busy, scope, adding, onAddAccount, appState) },
                enabled = !busy,
                loading = adding.value
            )
            Spacer(Modifier.height(6.dp))
            // The hint says that adding an account goes back to the login page and that the
            // account joins this list after a successful login.
            Text(
                "添加账号会返回登录页，登录成功后自动加入此列表",
                color = textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
