/*
 * Lays out the body of the join-group screen: a full-size column with an optional ban banner, an
 * optional member-limit banner, then a rounded white card holding GroupApplyContent. The class
 * only holds the screen's values and state and passes them on; invoke takes the padding supplied
 * by its caller.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite

import kotlinx.coroutines.CoroutineScope

// ===================== GroupApplyScreenBody =====================
private class GroupApplyScreenBody(
    private val previewGroup: Group?,
    private val banned: Boolean,
    private val limitExceeded: Boolean,
    private val displayCount: Int,
    private val displayAvatar: String,
    private val displayName: String,
    private val displayPrettyId: String,
    private val needApproval: Boolean,
    private val pending: MutableState<Boolean>,
    private val applying: MutableState<Boolean>,
    private val messageDialog: MutableState<Boolean>,
    private val joining: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val appState: AppState,
    private val nav: Navigator,
    private val groupId: Long,
    private val snack: SnackbarHostState,
) {

    /**
     * Padding is applied before background, so the bg colour fills only the padded area inside the
     * given insets.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 封禁与人数上限提示条显示在卡片上方
            if (banned) {
                // A null or blank banReason falls back to the fixed default reason text, so the
                // banner never ends with an empty reason.
                ApplyAlertBanner(
                    "群聊已被封禁：${previewGroup?.banReason.orEmpty().ifBlank { "违反社区规范" }}",
                    destructive = true,
                )
            }
            if (limitExceeded) {
                // The count suffix appears only when displayMemberLimit is above zero; a null
                // group or null limit gives 0 and drops it. For example, a limit of 500 with a
                // null memberCount and displayCount 480 gives "（480/500）".
                ApplyAlertBanner(
                    "群主会员已到期，群人数已达上限" +
                        (previewGroup?.displayMemberLimit ?: 0)
                            .takeIf { it > 0 }?.let { "（${previewGroup?.memberCount ?: displayCount}/$it）" }.orEmpty(),
                )
            }
            // The card sits 14dp in from every edge, with 16dp corner radius.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                shape = RoundedCornerShape(16.dp),
                color = cardWhite,
            ) {
                // The arguments are positional, so their order must match GroupApplyContent's
                // parameter list exactly.
                GroupApplyContent(
                    previewGroup, banned, limitExceeded, displayCount, displayAvatar, displayName,
                    displayPrettyId, needApproval, pending, applying, messageDialog, joining,
                    scope, container, appState, nav, groupId, snack,
                )
            }
        }
    }
}
