/*
 * Draws one moment row in the moments list. Given the item scope, index, composer and change
 * flags, it picks items[index], builds four remembered callbacks and passes them with the moment
 * to UserMomentCard, followed by an 8 dp spacer. Likes go through toggleLike with the scope,
 * container, moments list and snackbar. Comment, reply and image taps fill the comment target,
 * reply target and image viewer states. Each callback is cached in its own remembered slot and is
 * rebuilt only when the inputs it is keyed on change.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function4

internal class MomentItemContent(
    private val items: List<Moment>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val moments: MutableState<List<Moment>>,
    private val snack: SnackbarHostState,
    private val commentMoment: MutableState<Moment?>,
    private val replyComment: MutableState<MomentComment?>,
    private val viewerUrls: MutableState<List<String>>,
    private val viewerIndex: MutableState<Int?>,
) : Function4<LazyItemScope, Int, androidx.compose.runtime.Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: androidx.compose.runtime.Composer,
        p4: Int
    ) {
        val itemScope = p1
        val index = p2
        val composer = p3
        val changed = p4

        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Merge the caller's change flags with what this composition sees for the scope and index
        var dirty = if (changed and 0xE == 0) {
            (if (composer.changed(itemScope)) 4 else 2) or changed
        } else {
            changed
        }
        // The index adds its own flag only when the caller left its bits unset, as the scope check
        // above does.
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // When the merged flags pass this test and the composer is skipping, the row keeps its
        // earlier output.
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        // The index must fall within items, because a mismatch between items and the list's count
        // would throw here.
        val moment = items[index]
        p3.startReplaceableGroup(358829002)
        p3.startReplaceableGroup(11577902)
        // The like callback is keyed on scope, container and moment, so a new instance of any of
        // them rebuilds it.
        val likeInvalid = p3.changedInstance(scope) or p3.changedInstance(container) or p3.changedInstance(moment)
        var onLike = p3.rememberedValue()
        // Composer.Empty marks a slot that was never filled, so the first composition always
        // creates the callback.
        if (likeInvalid || onLike === Composer.Empty) {
            onLike = { toggleLike(scope, moments, container, snack, moment) }
            p3.updateRememberedValue(onLike)
        }
        val function = onLike as () -> Unit
        p3.endReplaceableGroup()
        p3.startReplaceableGroup(11580346)
        // The comment, reply and image callbacks are keyed on the moment alone.
        val commentInvalid = p3.changedInstance(moment)
        var onComment = p3.rememberedValue()
        if (commentInvalid || onComment === Composer.Empty) {
            // Opening a comment on the moment clears any reply target, so the input starts as a
            // plain comment.
            onComment = {
                commentMoment.value = moment
                replyComment.value = null
            }
            p3.updateRememberedValue(onComment)
        }
        val function2 = onComment as () -> Unit
        p3.endReplaceableGroup()
        p3.startReplaceableGroup(11587080)
        val replyInvalid = p3.changedInstance(moment)
        var onReply = p3.rememberedValue()
        if (replyInvalid || onReply === Composer.Empty) {
            // Replying sets both the moment and the comment being answered.
            onReply = { comment: MomentComment ->
                commentMoment.value = moment
                replyComment.value = comment
            }
            p3.updateRememberedValue(onReply)
        }
        val function3 = onReply as (MomentComment) -> Unit
        p3.endReplaceableGroup()
        p3.startReplaceableGroup(11594407)
        val viewerInvalid = p3.changedInstance(moment)
        var onImage = p3.rememberedValue()
        if (viewerInvalid || onImage === Composer.Empty) {
            // The viewer gets all of the moment's images plus the tapped position, so it can open
            // at the picture that was tapped.
            onImage = { imageIndex: Int ->
                viewerUrls.value = moment.images
                viewerIndex.value = imageIndex
            }
            p3.updateRememberedValue(onImage)
        }
        val function4 = onImage as (Int) -> Unit
        p3.endReplaceableGroup()
        // The four callbacks go to the card in the order like, comment, reply, image.
        UserMomentCard(moment, function, function2, function3, function4, p3, 0)
        Spacer(Modifier.height(8.dp), p3, 6)
        p3.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
