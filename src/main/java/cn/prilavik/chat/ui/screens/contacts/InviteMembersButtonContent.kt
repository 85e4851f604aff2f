/*
 * Composable row with a single invite button that shows how many contacts are selected and starts
 * one submission per press; the button reads the shared selection and inviting states, so it
 * recomposes when either changes.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen's state holders as fields so every recomposition of this lambda object reads
 * their current values.
 */
private class InviteMembersButtonContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val navigator: Navigator,
    private val selected: MutableState<Set<Long>>,
    private val inviting: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val membersHidden: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 邀请按钮：显示已选人数，未选中或邀请进行中时不可点击。
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PrimaryButton(
                text = if (selected.value.isEmpty()) "邀请" else "邀请 ${selected.value.size} 人",
                onClick = {
                    if (selected.value.isNotEmpty() && !inviting.value) {
                        // The flag is set before launching so the button disables at once and a
                        // quick second tap cannot launch a duplicate submission.
                        inviting.value = true
                        scope.launch {
                            submitInvites(container, groupId, scope, navigator, snack, selected, membersHidden, inviting)
                        }
                    }
                },
                enabled = selected.value.isNotEmpty() && !inviting.value,
                loading = inviting.value,
            )
        }
    }
}
