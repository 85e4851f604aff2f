/*
 * Lays out a group's profile screen as one full-size lazy column of five keyed items: hero,
 * description, creation info, statistics and a bottom item, in that order. The class holds the
 * profile values given at construction and passes each item only the values it needs. Calling the
 * instance from inside a box renders the list. Only the hero item receives the mutable detail
 * holder and the snackbar host.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class GroupProfileBoxContent(
    private val detail: GroupDetail,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isManager: Boolean,
    private val nav: Navigator,
    private val groupId: Long,
    private val detailDelegate: MutableState<GroupDetail?>,
    private val snack: SnackbarHostState,
) {
    /**
     * Because this is declared as an operator, a caller inside a Box writes content(this) to
     * render the column.
     */
    @Composable
    operator fun invoke(it: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // The item list is rebuilt only when one of the captured profile values changes.
            content = remember<LazyListScope.() -> Unit>(detail, context, scope, isManager, nav, groupId) {
                {
                    // The order of these calls sets the on-screen order. The fixed string keys let
                    // the lazy list match each item to its earlier state when the list is rebuilt.
                    heroItem()
                    descriptionItem()
                    createdItem()
                    statItem()
                    bottomItem()
                }
            }
        )
    }

    private fun LazyListScope.heroItem() = item(key = "profile-hero") { GroupProfileHeroContent(detail = detail, context = context, scope = scope, detailDelegate = detailDelegate, snack = snack) }
    private fun LazyListScope.descriptionItem() = item(key = "profile-description") { GroupProfileDescriptionContent(detail = detail) }
    private fun LazyListScope.createdItem() = item(key = "profile-created") { GroupProfileCreatedContent(detail = detail) }
    /**
     * The statistics item alone receives the manager flag, the navigator and the group id.
     */
    private fun LazyListScope.statItem() = item(key = "profile-stat") { GroupProfileStatContent(detail = detail, isManager = isManager, nav = nav, groupId = groupId) }
    private fun LazyListScope.bottomItem() = item(key = "profile-bottom") { GroupProfileBottomContent() }
}
