/*
 * Renders the body of one favorited message in a padded, full-width column, choosing a single
 * layout by checking the message in order: image, plain text, voice, then anything else. Tapping
 * an image pushes the image viewer route. Text goes through LinkifiedText, whose link and phone
 * callbacks pass the context, scope, snackbar and clipboard given here on to openUrl and copy.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.components.LinkifiedText
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FavoriteMessageContent(
    message: Message,
    navigator: Navigator,
    context: Context,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    snackbar: SnackbarHostState
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Branches are tried top to bottom, so the image check wins over the type string, and a
        // text message for which isCard() is true falls through to the generic branch.
        when {
            isImage(message) -> FavoriteImage(
                m = message,
                onClick = {
                    navigator.push(Route.ImageViewer(listOf(message.displayMedia), 0))
                }
            )
            message.type == "text" && !message.isCard() -> LinkifiedText(
                text = message.content,
                textColor = TextMain,
                linkColor = Orange,
                fontSize = 15.sp,
                lineHeight = 23.sp,
                onOpenUrl = { url -> openUrl(context, scope, snackbar, url) },
                onCopyPhone = { number -> copy(scope, snackbar, clipboard, number) }
            )
            message.type == "voice" -> {
                Text(message.preview, color = TextMain, fontSize = 15.sp)
                // A zero or negative duration hides both the spacer and the duration line.
                if (message.duration > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text("时长 ${message.duration} 秒", color = TextSecondary, fontSize = 12.sp)
                }
            }
            else -> {
                Text(
                    text = message.preview.ifBlank { messageTypeLabel(message) },
                    color = TextMain,
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                )
                // The recalled notice is only checked in this fallback branch, so recalled image,
                // text or voice messages show no notice here.
                if (message.recalled) {
                    Spacer(Modifier.height(6.dp))
                    Text("原消息已撤回，仅保留收藏记录", color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
