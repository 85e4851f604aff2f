/*
 * Renders a group's QR card as a composable. A centred column stacks the group avatar, the group
 * name, a number badge, the QR bitmap inside a white rounded 260 dp box, and a short scan hint.
 * The class holds a Group and an already generated Bitmap and implements the composable function
 * type. An instance can therefore be passed wherever a @Composable () -> Unit is expected, and
 * invoking it emits the layout. Nothing is remembered between calls, since each invocation reads
 * the two constructor values directly.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.GroupPrettyPurple
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary

class GroupQrCardContent(
    private val group: Group,
    private val qrBitmap: Bitmap,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Avatar(
                        url = group.avatar,
                        name = group.name,
                        size = 64.dp,
                        isGroup = true,
                        shape = CircleShape,
                    )
                    Spacer(Modifier.height(10.dp))
                    // A blank name falls back to a fixed label. The colour switches to the pretty
                    // purple when groupHasPretty is set, and a long name wraps to two lines and
                    // then ends in an ellipsis.
                    Text(
                        (group.name.ifBlank { "群聊" }),
                        color = if (group.groupHasPretty) GroupPrettyPurple else TextMain,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The display number is passed only when groupPretty is true and groupPrettyId
                    // is non-blank, otherwise null. For example, a blank groupNo with id 42 passes
                    // "42" as groupNo.
                    GroupNumberBadge(
                        displayGroupNo = group.groupPrettyId.takeIf { group.groupPretty && it.isNotBlank() },
                        groupNo = group.groupNo.ifBlank { group.id.toString() },
                    )
                    Spacer(Modifier.height(18.dp))
                    // The box and the image share the 260 dp size, and ContentScale.Fit scales the
                    // bitmap to fit inside it without cropping while keeping its aspect ratio.
                    Box(
                        modifier = Modifier
                            .size(260.dp)
                            .background(CardWhite, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = "群二维码",
                            modifier = Modifier.size(260.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("扫一扫，加入群聊", color = TextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
    }
}
