/*
 * Renders the profile hero header as a lazy list item. The list invokes it with its item scope,
 * composer and change flags, and it either skips or draws MomentHero for the captured user,
 * wrapped in optional trace events.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import cn.prilavik.chat.data.model.User
import kotlin.jvm.functions.Function3

internal class HeroItem(
    private val user: User,
) : Function3<LazyItemScope, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: androidx.compose.runtime.Composer,
        p3: Int
    ) {
        val composer = p2
        val changed = p3
        // When this flag test passes and the composer is skipping, the group's earlier output is
        // kept and the method returns without drawing.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end are only emitted while a trace is recording, and they pair around
        // the drawn content.
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -1431472535,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.profile.UserMomentsOverlay.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UserMomentsScreen.kt:272)"
            )
        }
        // The item scope argument is not used; only the captured user reaches MomentHero.
        MomentHero(user, composer, 0)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
