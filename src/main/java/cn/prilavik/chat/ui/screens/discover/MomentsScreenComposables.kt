/*
 * Ready-made composable lambdas for the Moments screen's icon and counter slots. Each one is
 * stored as a val in an object, so it is created once and the same instance is handed to every
 * slot that uses it. The first three are plain no-argument icon contents. The last one takes an
 * Int inside AnimatedContentScope.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary

/**
 * Holds slot contents only. It keeps no state, and no lambda reads any argument except lambda_4.
 */
object MomentsScreenSlots {

    /**
     * Default icon size and the main text colour, labelled for accessibility as interaction
     * messages.
     */
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Outlined.Notifications, contentDescription = "互动消息", tint = TextMain) }

    /**
     * Camera icon labelled for posting a moment, drawn in the main text colour like lambda_1.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(Icons.Filled.PhotoCamera, contentDescription = "发表动态", tint = TextMain)
    }

    /**
     * Shrunk to 18dp and tinted secondary, so the delete action looks quieter than the 24dp
     * default icons above.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Filled.DeleteOutline,
            contentDescription = "删除动态",
            modifier = Modifier.size(18.dp),
            tint = TextSecondary,
        )
    }

    /**
     * Fits AnimatedContent with an Int target state. While a count goes from 3 to 4, each
     * transitioning state renders its own number as 11sp text.
     */
    internal val lambda_4: @Composable AnimatedContentScope.(Int) -> Unit = {
        Text(it.toString(), color = TextSecondary, fontSize = 11.sp)
    }
}
