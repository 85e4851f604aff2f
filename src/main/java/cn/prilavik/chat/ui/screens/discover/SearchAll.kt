/*
 * Runs the user, group and message searches for one query at the same time in the caller's scope.
 * Each search is wrapped in searchResult, and the three results come back together as a Triple in
 * that order.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchAll(
    container: AppContainer,
    q: String,
): Triple<Result<List<User>>, Result<List<GroupSearchInfo>>, Result<List<MessageSearchHit>>> {
    val usersTask = async { searchResult { container.social.searchUsers(q) } }
    val groupsTask = async { searchResult { container.social.searchGroups(q) } }
    val hitsTask = async { searchResult { container.chat.searchMessages(q, 20) } }
    // All three tasks start as soon as async is called, so waiting on them in turn still lets them
    // overlap.
    return Triple(usersTask.await(), groupsTask.await(), hitsTask.await())
}
