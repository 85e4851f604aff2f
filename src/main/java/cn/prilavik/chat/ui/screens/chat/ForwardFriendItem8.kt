/*
 * Draws one row of the friends list inside a lazy list. For each index it takes that friend from
 * items and builds or reuses a click handler of type ForwardFriendClick from the values captured
 * at construction. It then draws FriendRow with that handler and an indented divider under it. The
 * captured values are shared by every row this instance draws; only the scope and index change per
 * call. The start and end group calls must stay paired in the order shown, or the composer's
 * groups no longer line up.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.ColorKt
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

/**
 * The lazy list calls this four-argument function with the item scope, the row index, the composer
 * and the caller's change bits.
 */
internal class ForwardFriendItem8(
    private val items: List<Friend>,
    private val coroutineScope: CoroutineScope,
    private val conversations: State<List<Conversation>>,
    private val container: AppContainer,
    private val messages: List<*>,
    private val navigator: Navigator,
    private val context: Context,
    private val sending: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Compose change flags for the item scope and index
        var dirty = changed
        // When changed has no bits in the scope slot, the composer is asked instead: 4 means the
        // scope changed and 2 means it did not. The index slot below does the same with 32 and 16.
        if ((changed and 0xe) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 2 + 16 + 128, so the row is skipped only when the scope and index both came out
        // unchanged, the caller set the 128 bit, the other masked bits are clear and the composer
        // allows skipping. Any other mix draws the row again.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)",
                )
            }
            // The index must lie inside items, or the list getter throws.
            val item = items[index]
            composer.startReplaceableGroup(-1912323297)
            composer.startReplaceableGroup(353957697)
            // The handler is rebuilt when any checked input or the friend itself differs from the
            // last composition. sending and snackbarHostState are not checked, so replacing only
            // one of them keeps the old handler.
            val invalid =
                composer.changedInstance(coroutineScope) or composer.changed(conversations) or
                    composer.changedInstance(container) or composer.changedInstance(messages) or
                    composer.changed(navigator) or composer.changedInstance(context) or
                    composer.changed(item)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered for this slot yet, so the first
            // composition of a row always builds the handler.
            if (invalid || onClick === Composer.Empty) {
                onClick = ForwardFriendClick(item, coroutineScope, sending, container, navigator, context, snackbarHostState, conversations, messages)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as Function0<Unit>
            composer.endReplaceableGroup()
            FriendRow(item, function, composer, 0)
            // The divider is inset 72 dp from the start edge, is 0.5 dp thick and takes its colour
            // from the theme's divider colour.
            HorizontalDivider(
                Modifier.padding(start = 72.dp),
                0.5.dp,
                ColorKt.getDivider(composer, 0),
                composer,
                0x36,
                0x0,
            )
            // This closes the outer group. The inner group, which holds only the remembered
            // handler, was already closed before FriendRow.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
