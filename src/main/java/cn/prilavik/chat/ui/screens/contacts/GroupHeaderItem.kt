/*
 * Renders GroupHeader as a lazy-list item. It passes the group data and the owner and manager
 * flags, plus three callbacks: copy the group number, open the group profile route and open the
 * group QR route.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope

/** the header item block */
internal class GroupHeaderItem(
    private val groupData: GroupDetail,
    private val ownerNow: Boolean,
    private val managerNow: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val nav: Navigator,
    private val groupId: Long,
    private val detail: MutableState<GroupDetail?>,
    private val snack: SnackbarHostState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each callback is wrapped in remember, keyed on context and scope or on nav and groupId,
        // so the same lambda is reused across recompositions until those keys change; detail and
        // snack are not keys.
        GroupHeader(
            groupData,
            ownerNow,
            managerNow,
            remember(context, scope) { CopyGroupNoAction(context, scope, detail, snack) },
            remember(nav, groupId) { { nav.push(Route.GroupProfile(groupId)) } },
            remember(nav, groupId) { { nav.push(Route.GroupQr(groupId)) } },
        )
    }
}
