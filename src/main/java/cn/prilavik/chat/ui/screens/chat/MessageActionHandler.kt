/*
 * Binds one message, together with the chat screen's shared state, into a single callback that
 * takes a MessageAction. Each call forwards every captured dependency, plus the chosen action and
 * the bound message, to handleMessageAction, so the action logic lives there and this class only
 * carries values. Most captured values are Compose state holders, such as the selection, reply,
 * delete and report targets and the saving flags. The handler receives the holders themselves, so
 * it reads and writes the same state the screen uses.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.ClipboardManager
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.state.ChatViewModel
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing (MessageAction) -> Unit lets an instance be passed wherever a function taking a
 * MessageAction is expected.
 */
internal class MessageActionHandler(
    private val message: Message,
    private val nav: Navigator,
    private val selectedKeys: SnapshotStateList<String>,
    private val vm: ChatViewModel,
    private val pinnedIds: Set<Long>,
    private val messageSelection: MutableState<TextRange?>,
    private val actionMessage: MutableState<Message?>,
    private val scope: CoroutineScope,
    private val clipboard: ClipboardManager,
    private val snack: SnackbarHostState,
    private val replyTarget: MutableState<Message?>,
    private val focusInputTick: MutableIntState,
    private val conversation: State<Conversation?>,
    private val mentionName: MutableState<String?>,
    private val selecting: MutableState<Boolean>,
    private val context: Context,
    private val videoStoragePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingSaveVideo: MutableState<Message?>,
    private val savingVideo: MutableState<Boolean>,
    private val savingSticker: MutableState<Boolean>,
    private val container: AppContainer,
    private val deleteTarget: MutableState<Message?>,
    private val reportTarget: MutableState<Message?>
) : (MessageAction) -> Unit {
    /**
     * The argument order must match handleMessageAction's parameter list, with the action second
     * to last and the bound message last. Five arguments share the type MutableState<Message?> and
     * three share MutableState<Boolean>, so swapping two of them would still compile.
     */
    override fun invoke(p1: MessageAction) = handleMessageAction(nav, selectedKeys, vm,
        pinnedIds, messageSelection,
        actionMessage, scope,
        clipboard, snack, replyTarget,
        focusInputTick, conversation,
        mentionName, selecting,
        context, videoStoragePermission,
        pendingSaveVideo, savingVideo,
        savingSticker, container,
        deleteTarget, reportTarget, p1,
        message
    )
}
