/*
 * Chooses the payment-password button's label text and color from the saving flag and whether a
 * password already exists.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextSecondary

@Composable
fun RowScope.PaymentPasswordButtonLabel(hasPassword: Boolean, saving: MutableState<Boolean>) {
    // Saving wins: while it is true the in-progress text shows whatever hasPassword is. Otherwise
    // hasPassword picks the modify wording over the set wording.
    val text = if (saving.value) {
        "保存中…"
    } else if (hasPassword) {
        "确认修改"
    } else {
        "确认设置"
    }
    // Secondary color while saving, orange otherwise.
    val color = if (saving.value) TextSecondary else Orange
    Text(
        text = text,
        color = color,
    )
}
