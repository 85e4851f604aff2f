/*
 * Renders the send-request label inside a Row, dimming it unless an answer has been typed and no
 * send is in progress.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textSecondary

private class FriendAnswerSendButton(
    private val sending: Boolean,
    private val answer: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Blank or whitespace-only answers, or sending true, give textSecondary at half alpha;
        // only non-blank text with sending false turns it orange.
        Text(
            text = "发送申请",
            color = if (answer.value.isNotBlank() && !sending) orange else textSecondary.copy(alpha = .5f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
