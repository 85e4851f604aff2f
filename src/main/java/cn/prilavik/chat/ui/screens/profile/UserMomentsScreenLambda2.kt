/*
 * Shows an empty-state placeholder with a photo-library icon, a title and a subtitle, and it can
 * only run inside a lazy list item.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable

import cn.prilavik.chat.ui.components.EmptyState

@Composable
internal fun LazyItemScope.UserMomentsScreenLambda2() {
    // The icon and title are passed by position and only the subtitle by name, so keep the
    // argument order when editing.
    EmptyState(
        Icons.Outlined.PhotoLibrary,
        "还没有发布动态",
        subtitle = "TA 还没有分享过任何内容"
    )
}
