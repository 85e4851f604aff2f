/*
 * Builds the friend-add mode list from friendModeOptions and marks as selected the option whose
 * value equals current.friendAddMode. For the question and confirm modes it adds a row that
 * summarises the saved question and answer. Mode rows call selectFriendAddMode, and the question
 * row calls openFriendQuestionDialog. Both receive the same six dialog-related states. This class
 * itself only reads current and saving.value and writes no state.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope

/**
 * Lists the `friendModeOptions` as selectable mode rows. When the current
 * mode is `question` or `confirm`, an extra row shows the verification
 * question and answer state and opens [openFriendQuestionDialog] on click.
 */
internal class FriendAddModeSection(
    private val current: PrivacySettings,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val saving: MutableState<Boolean>,
    private val settingsState: MutableState<PrivacySettings>,
    private val questionMode: MutableState<String>,
    private val questionText: MutableState<String>,
    private val answerText: MutableState<String>,
    private val questionError: MutableState<String>,
    private val questionDialog: MutableState<Boolean>,
    private val snack: SnackbarHostState,
) {
    @Composable
    fun Content() {
        // Every mode row is disabled while saving.value is true, so no second mode change can
        // start until saving goes back to false.
        friendModeOptions.forEachIndexed { index, option ->
            ModeRow(
                title = option.title,
                subtitle = option.subtitle,
                selected = current.friendAddMode == option.value,
                enabled = !saving.value,
                onClick = remember(scope, container, option) {
                    {
                        // The click passes option.value rather than the index, so the choice is
                        // matched by value, the same way selected is computed above.
                        selectFriendAddMode(
                            settingsState, questionMode, questionText, answerText, questionError, questionDialog,
                            scope, saving, container, snack, option.value,
                        )
                    }
                },
            )
            // Dividers go only between rows. With three options, indices 0 and 1 get a divider and
            // index 2, the lastIndex, does not.
            if (index != friendModeOptions.lastIndex) SettingDivider()
        }
        // The question row appears only for these two mode values. Any other value, including an
        // unrecognised one, shows just the option list.
        if (current.friendAddMode == "question" || current.friendAddMode == "confirm") {
            // This divider separates the last option row, which the loop left without one, from
            // the question row.
            SettingDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !saving.value,
                        onClick = remember(current) {
                            {
                                // This handler is keyed only on current. A new snapshot rebuilds
                                // it, and it then passes that snapshot's mode, question or
                                // confirm, to the dialog helper.
                                openFriendQuestionDialog(
                                    settingsState, questionMode, questionText, answerText, questionError, questionDialog,
                                    current.friendAddMode,
                                )
                            }
                        },
                    )
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.HelpOutline, null, modifier = Modifier.size(17.dp), tint = orange)
                Spacer(Modifier.width(9.dp))
                // weight(1f) gives the text column the width left after the icon, spacer and
                // trailing label are measured, so the label stays visible.
                Column(Modifier.weight(1f)) {
                    Text("验证问题与答案", color = textMain, fontSize = 13.sp)
                    Spacer(Modifier.height(2.dp))
                    // The summary joins two parts with " · ". A blank question falls back to the
                    // placeholder text, and the answer part comes only from hasFriendAnswer, so
                    // the answer itself is never shown. One line with an ellipsis keeps long
                    // questions from growing the row.
                    Text(
                        (current.friendQuestion.ifBlank { "还没有设置问题" }) + " · " + (if (current.hasFriendAnswer) "答案已设置" else "答案未设置"),
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // This trailing label only shows text. The click is handled by the whole row.
                Text("去设置", color = orangeDeep, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
