/*
 * Shows a small padded label with a record's verification status. Both the label text and its
 * color come from record.verified: orange when it is true, the secondary text color when it is
 * false.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textSecondary

@Composable
fun InviteRecordRowContent(record: InviteRecord) {
    val label = if (record.verified) "已验证" else "待验证"
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        color = if (record.verified) orange else textSecondary,
        fontSize = 11.sp
    )
}
