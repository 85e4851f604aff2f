/*
 * Enumerates the operations offered on a chat message. Each constant carries its display label and
 * the Material vector icon drawn beside it.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Undo
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the order seen by any code that iterates entries or relies on ordinal, so
 * reordering constants changes that order.
 */
internal enum class MessageAction(val label: String, val icon: ImageVector) {
    Copy("复制", Icons.Filled.ContentCopy),
    /**
     * Only Reply uses an auto-mirrored icon, so its icon flips in right-to-left layouts while the
     * others keep one orientation.
     */
    Reply("回复", Icons.AutoMirrored.Filled.Reply),
    Forward("转发", Icons.Filled.Forward),
    MultiSelect("多选", Icons.Filled.Checklist),
    Favorite("收藏", Icons.Filled.FavoriteBorder),
    SaveVideo("保存视频", Icons.Filled.Download),
    SaveSticker("存表情", Icons.Filled.AddReaction),
    Pin("置顶", Icons.Filled.PushPin),
    Recall("撤回", Icons.Filled.Undo),
    Delete("删除", Icons.Filled.DeleteOutline),
    Report("举报", Icons.Filled.ReportProblem),
}
