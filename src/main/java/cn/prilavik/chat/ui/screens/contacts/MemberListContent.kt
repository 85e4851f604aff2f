/*
 * Draws a group's member list as one lazy column. It shows a search bar first and an empty-state
 * item when the filtered list is empty. Then it emits one keyed item for each prepared entry: a
 * section header, a letter header, or a member row followed by a divider. A bottom spacer ends the
 * list. The entries come already built and ordered, and the query state is shared with the search
 * bar so typing there can change it.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.textSecondary

/**
 * Holds everything one render needs, so Content only maps entry variants to items and builds no
 * lists itself.
 */
private class MemberListContent(
    private val listState: LazyListState,
    private val members: List<GroupMember>,
    private val filtered: List<GroupMember>,
    private val entries: List<MemberListEntry>,
    private val meId: Long,
    private val nav: Navigator,
    private val groupId: Long,
    private val query: MutableState<String>,
) {
    @Composable
    fun BoxScope.Content() {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(end = 20.dp),
        ) {
            item(key = "member-search") { MemberSearchBar(members = members, query = query) }

            // Tests filtered rather than entries, so the empty state follows the search result
            // while any entries are still emitted after it.
            if (filtered.isEmpty()) {
                item(key = "member-empty") { MemberEmptyState() }
            }

            entries.forEach { entry ->
                when (entry) {
                    is MemberListEntry.Section -> {
                        // LazyColumn rejects duplicate keys, so every entry.key must be unique and
                        // must differ from the fixed search, empty and bottom keys.
                        item(key = entry.key) {
                            SectionHeader(entry = entry)
                        }
                    }
                    is MemberListEntry.LetterHeader -> {
                        item(key = entry.key) {
                            Text(
                                text = entry.letter.toString(),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = textSecondary,
                                modifier = Modifier.padding(start = 18.dp, top = 6.dp, bottom = 2.dp),
                            )
                        }
                    }
                    is MemberListEntry.Member -> {
                        item(key = entry.key) {
                            val member = entry.member
                            // Marks the row for the signed-in user by comparing ids.
                            val isMe = member.user.id == meId
                            // Keeping the same lambda across recompositions lets MemberRow skip
                            // work until nav, groupId or the entry changes.
                            val click = remember(nav, groupId, entry) {
                                { memberClick(nav, groupId, entry.member) }
                            }
                            MemberRow(member = member, isMe = isMe, onClick = click)
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 66.dp, end = 14.dp),
                                thickness = 0.5.dp,
                                color = divider,
                            )
                        }
                    }
                }
            }
            // Leaves 40dp of space below the last row.
            item(key = "member-bottom") { Spacer(Modifier.height(40.dp)) }
        }
    }
}
