/*
 * Deletes a conversation through the container's chat object and shows a snackbar only when that
 * call throws; success is silent.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.material3.SnackbarHostState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation

/**
 * 侧滑删除会话的执行与提示展示。
 *
 * 这里只负责：
 * - 调用 ChatRepository 删除会话
 * - 失败时的 Snackbar 提示
 *
 * 不负责：
 * - 列表刷新、页面状态重置
 */
internal suspend fun deleteConversationAndReport(
    container: AppContainer,
    conversation: Conversation,
    snack: SnackbarHostState,
) {
    runCatching { container.chat.deleteConversation(conversation.id) }.exceptionOrNull()?.let {
        // A null exception message falls back to the fixed failure text.
        snack.showSnackbar(it.message ?: "删除失败")
    }
}
