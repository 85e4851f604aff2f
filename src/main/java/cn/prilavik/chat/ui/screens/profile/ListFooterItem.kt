/*
 * Draws the footer row at the end of the moments list from two shared states. While a page is
 * loading it shows a loading footer, once no more pages exist it shows an end footer, and
 * otherwise it emits nothing. Both states are read during composition, so a change to either one
 * recomposes this item.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.components.ListFooter
import kotlin.jvm.functions.Function3

internal class ListFooterItem(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
) : Function3<LazyItemScope, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: androidx.compose.runtime.Composer,
        p3: Int
    ) {
        val composer = p2
        val changed = p3
        // When this flag test passes and the composer is skipping, the footer keeps its earlier
        // output.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                2122497805,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.profile.UserMomentsOverlay.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UserMomentsScreen.kt:303)"
            )
        }
        when {
            // Loading takes priority over hasMore: while a load runs, the loading footer shows
            // even if hasMore is already false.
            loadingMore.value -> {
                // Each branch has its own replaceable group key, so switching branches replaces
                // the footer's content rather than reusing it.
                composer.startReplaceableGroup(359836904)
                ListFooter(true, null, composer, 6, 2)
                composer.endReplaceableGroup()
            }
            // Reached only when not loading; it passes false where the loading branch passes true.
            !hasMore.value ->{
                composer.startReplaceableGroup(359953991)
                ListFooter(false, null, composer, 6, 2)
                composer.endReplaceableGroup()
            }
            else ->{
                // The empty group keeps the group structure consistent with the other branches
                // when more pages remain and nothing is loading.
                composer.startReplaceableGroup(360049130)
                composer.endReplaceableGroup()
            }
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
