/*
 * Renders an editable profile form whose state the caller owns: each field reads and writes the
 * MutableState objects passed in, so the caller keeps the values and reads them when saving. The
 * three text fields cap input length in their change handlers, and a row of chips picks gender as
 * an integer code. The nickname error is shared with the caller, which can set a message that
 * shows under the field until the next edit.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/**
 * Takes state holders rather than values and callbacks, so every edit lands directly in caller
 * state; this function only enforces length limits and only ever clears nicknameError, never sets
 * it.
 */
@Composable
internal fun EditProfileFormContent(
    nickname: MutableState<String>,
    signature: MutableState<String>,
    region: MutableState<String>,
    nicknameError: MutableState<String?>,
    gender: MutableIntState
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // take(20) truncates rather than rejects, so pasting a 25-character string keeps the first
        // 20. Any non-null nicknameError, even an empty string, marks the field as in error.
        AppTextField(
            value = nickname.value,
            onValueChange = {
                // Editing the nickname clears any previous validation error
                nickname.value = it.take(20)
                nicknameError.value = null
            },
            label = "昵称",
            isError = nicknameError.value != null,
            supportingText = nicknameError.value
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The signature is capped at 60 characters, and the field shows between two and three
        // lines.
        AppTextField(
            value = signature.value,
            onValueChange = {
                signature.value = it.take(60)
            },
            label = "个性签名",
            maxLines = 3,
            minLines = 2
        )
        Spacer(modifier = Modifier.height(12.dp))
        AppTextField(
            value = region.value,
            onValueChange = {
                region.value = it.take(20)
            },
            label = "地区，如：杭州"
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "性别",
            color = textMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(9.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Gender codes are 0, 1 and 2. Each chip compares its code with gender.intValue, so a
            // stored value outside 0..2 highlights no chip, and tapping a chip writes its code.
            listOf(0 to "保密", 1 to "男", 2 to "女").forEach { (value, label) ->
                val selected = gender.intValue == value
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(17.dp))
                        .background(if (selected) orangeSoft else bg)
                        .border(1.dp, if (selected) orange.copy(alpha = 0.35f) else Color.Transparent, RoundedCornerShape(17.dp))
                        .clickable { gender.intValue = value }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = label,
                        color = if (selected) orange else textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
        }
    }
}
