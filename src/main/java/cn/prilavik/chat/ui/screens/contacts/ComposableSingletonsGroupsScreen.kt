/*
 * Holds two fixed composable lambdas in a singleton object. Each one is built once when the object
 * loads, and the same instance is reused on every call.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.ui.theme.TextMain

internal object `ComposableSingletons$GroupsScreenKt` {
    /**
     * Draws the Add icon tinted TextMain. Accessibility services read the string as the icon's
     * description.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "创建群聊",
            tint = TextMain
        )
    }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
