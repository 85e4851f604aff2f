/*
 * A single RowScope content lambda for the My QR screen that draws a white, semibold save-card
 * label. It suits a Row-shaped slot such as a Material3 button's content.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object MyQrScreenSlots {

    /**
     * The fixed white colour ignores the theme, so the container behind it must stay dark enough.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            "保存名片",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
