package cn.prilavik.chat.ui.screens.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.prilavik.chat.ui.theme.orange

/** Retry label of a text button. */
@kotlin.jvm.JvmField
internal val retryButtonLabel: @Composable (RowScope.() -> Unit) = { Text("重试", color = orange) }

/** White back arrow icon. */
@kotlin.jvm.JvmField
internal val backArrowIcon: @Composable (() -> Unit) =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
