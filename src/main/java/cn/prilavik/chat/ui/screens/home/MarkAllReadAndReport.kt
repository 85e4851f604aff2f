package cn.prilavik.chat.ui.screens.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.state.AppState

/**
 * 一键已读的执行与提示封装。
 *
 * 这里只处理：
 * - 调用 AppState 的 markAllConversationsRead 方法
 * - 成功/失败提示的 Snackbar 反馈
 * - 结束 loading 态
 *
 * 不负责：
 * - UI 的折叠、搜索等其他交互
 */
internal suspend fun markAllReadAndReport(
    appState: AppState,
    snack: SnackbarHostState,
    markingAllRead: MutableState<Boolean>,
) {
    val result = runCatching { appState.markAllConversationsRead() }
    if (result.isSuccess) {
        snack.showSnackbar("已全部标记为已读")
    }
    result.exceptionOrNull()?.let {
        snack.showSnackbar(it.message ?: "一键已读失败，请稍后重试")
    }
    // This runs only after whichever snackbar was shown is dismissed, since showSnackbar suspends
    // until then, so loading stays on meanwhile.
    markingAllRead.value = false
}
