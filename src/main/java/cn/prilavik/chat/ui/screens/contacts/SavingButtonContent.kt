/*
 * Reads a MutableState owned by the caller, so a write to it elsewhere makes Compose recompose
 * this content and swap between the two branches.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.Orange

// Save button content: a spinner while saving, otherwise the label.
class SavingButtonContent(
    private val saving: MutableState<Boolean>
) {

    @Composable
    fun invoke(scope: RowScope) {
        // Reading saving.value here subscribes this composable to the state.
        if (saving.value) {
            // A 16dp spinner with a 2dp stroke, in the same Orange as the label.
            CircularProgressIndicator(
                Modifier.size(16.dp),
                color = Orange,
                strokeWidth = 2.dp
            )
        } else {
            // The label is semibold 13sp text in Orange.
            Text(
                text = "保存",
                color = Orange,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
