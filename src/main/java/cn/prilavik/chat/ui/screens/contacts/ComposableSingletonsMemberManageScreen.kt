/*
 * Holds two reusable list-item composables in one singleton object. Both need a LazyItemScope
 * receiver, so they can only be called from a lazy list's item content.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.TextSecondary

internal object `ComposableSingletons$MemberManageScreenKt` {
    /**
     * Shows a fixed not-found message in small text in the secondary colour, padded 18 dp
     * horizontally and 24 dp vertically.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "没有找到匹配的成员",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 24.dp),
            color = TextSecondary,
            fontSize = 12.sp
        )
    }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
