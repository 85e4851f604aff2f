/*
 * Shared slot contents for the Scan screen: a back icon, a my-QR label, and an album-pick row made
 * of an icon and text. All of them are tinted CardWhite, so they assume a dark background behind
 * them. The RowScope ones fit Row-based slots such as button contents.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.CardWhite

/**
 * Object with no state. Each val is built once and reused.
 */
object ScanScreenSlots {

    /**
     * AutoMirrored flips the arrow for right-to-left layouts.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = CardWhite)
    }

    /**
     * 13sp CardWhite label meant for a row slot.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("我的二维码", color = CardWhite, fontSize = 13.sp)
    }

    /**
     * The icon has a null content description because the text beside it already names the action.
     * The 5dp spacer keeps the 16dp icon from touching the text.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CardWhite
        )
        Spacer(Modifier.width(5.dp))
        Text("从相册选择二维码", color = CardWhite, fontSize = 12.sp)
    }

    /**
     * Draws the same content as lambda_3, but as a separate instance, so an edit to one does not
     * carry over to the other.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CardWhite
        )
        Spacer(Modifier.width(5.dp))
        Text("从相册选择二维码", color = CardWhite, fontSize = 12.sp)
    }
}
