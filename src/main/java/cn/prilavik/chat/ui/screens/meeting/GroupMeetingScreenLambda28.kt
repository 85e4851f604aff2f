/*
 * Captures every argument of a groupMeetingPanel call, including three callbacks and two flag
 * words, and replays that call whenever it is invoked with a composer and changed value, returning
 * that call's result.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.Group

/**
 * Values are forwarded by name exactly as captured, so groupName stays a Group and items stays a
 * String, and pollTotal, the election booleans and selectedElectionValue are not checked against
 * each other.
 */
internal class GroupMeetingScreenLambda28(val groupName: Group, val items: String, val topSpeaker: String, val alert: String, val pollOptions: String, val pollTotal: Int, val currentPollSelfVoted: Boolean, val currentElection: Boolean, val currentElectionVoted: Boolean, val currentElectionSubmitted: Boolean, val selectedElectionValue: String, val enabled: Boolean, val expanded: Boolean, val onPrimary: kotlin.jvm.functions.Function0<kotlin.Unit>, val onSecondary: kotlin.jvm.functions.Function0<kotlin.Unit>, val onTertiary: kotlin.jvm.functions.Function0<kotlin.Unit>, val changedFlags: Int, val defaultFlags: Int) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Any?> {

    /**
     * Only composer and changed vary between invocations, while changedFlags and defaultFlags stay
     * as given.
     */
    override fun invoke(composer: Composer?, changed: Int?): kotlin.Any? {
        return groupMeetingPanel(groupName = groupName, items = items, topSpeaker = topSpeaker, alert = alert, pollOptions = pollOptions, pollTotal = pollTotal, currentPollSelfVoted = currentPollSelfVoted, currentElection = currentElection, currentElectionVoted = currentElectionVoted, currentElectionSubmitted = currentElectionSubmitted, selectedElectionValue = selectedElectionValue, enabled = enabled, expanded = expanded, onPrimary = onPrimary, onSecondary = onSecondary, onTertiary = onTertiary, changedFlags = changedFlags, defaultFlags = defaultFlags, composer = composer, changed = changed)
    }
}
