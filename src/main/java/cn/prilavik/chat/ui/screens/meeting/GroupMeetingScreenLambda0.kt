/*
 * Captures every argument of a groupMeetingContent call and replays that call whenever it is
 * invoked with a composer and changed value, returning that call's result.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.Group

/**
 * Each constructor value is passed unchanged, by name, to groupMeetingContent, and changedFlags
 * and defaultFlags stay fixed as given.
 */
internal class GroupMeetingScreenLambda0(val group: Group, val enabled: Boolean, val title: String, val electionQuestion: Boolean, val electionPoll: Boolean, val checked: Boolean, val subtitle: String, val selected: Boolean, val expanded: Boolean, val label: String, val onPrimary: kotlin.jvm.functions.Function0<kotlin.Unit>, val onSecondary: kotlin.jvm.functions.Function0<kotlin.Unit>, val changedFlags: Int, val defaultFlags: Int) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Any?> {

    /**
     * Only composer and changed come from the caller, so the same captured arguments can be
     * replayed against a fresh composer.
     */
    override fun invoke(composer: Composer?, changed: Int?): kotlin.Any? {
        return groupMeetingContent(group = group, enabled = enabled, title = title, electionQuestion = electionQuestion, electionPoll = electionPoll, checked = checked, subtitle = subtitle, selected = selected, expanded = expanded, label = label, onPrimary = onPrimary, onSecondary = onSecondary, changedFlags = changedFlags, defaultFlags = defaultFlags, composer = composer, changed = changed)
    }
}
