/*
 * Compose-observable recording state, so any write to active, seconds or cancel recomposes its
 * readers.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VoiceRecordingState {
    var active by mutableStateOf(false)
    var seconds by mutableIntStateOf(0)
    var cancel by mutableStateOf(false)
}
