/*
 * Draws the bottom action area of the group-creation screen: an optional over-limit warning, then
 * the create button. All values and states are captured at construction. The button passes the
 * form states to createGroup together with the supplied scope. The shared creating flag both
 * disables the button and shows its loading state, so taps are ignored while it is set.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.danger
import kotlinx.coroutines.CoroutineScope

internal class CreateGroupScreenContent(
    private val overLimit: Boolean,
    private val selectedTotal: Int,
    private val memberLimit: Int,
    private val scope: CoroutineScope,
    private val option: GroupTypeOption,
    private val container: AppContainer,
    private val navigator: Navigator,
    private val creating: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val nameError: MutableState<String?>,
    private val selected: MutableState<Set<Long>>,
    private val snack: SnackbarHostState,
    private val localAvatar: MutableState<Uri?>,
    private val description: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // overLimit and selectedTotal are plain snapshots, so the warning changes only when
            // the caller builds a new instance. For example, 12 selected against a limit of 10
            // shows the warning with both numbers.
            if (overLimit) Text(
                "已选 $selectedTotal 人，超过上限 $memberLimit 人",
                color = danger,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            // The enabled and loading flags are both read from creating, so they switch together.
            PrimaryButton(
                text = "创建群聊",
                onClick = { createGroup(scope, overLimit, option, creating, name, nameError, selected, snack, container, navigator, localAvatar, description) },
                enabled = !creating.value,
                loading = creating.value
            )
        }
    }
}
