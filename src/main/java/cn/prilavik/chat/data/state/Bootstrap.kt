package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.AppContainer

/**
 * 会话开始与全量刷新 / 重新同步时的附加数据：钱包余额（[refreshWalletStep]，写回当前用户的 coins，
 * 供"我的"页与红包 / 转账面板读取）。失败由调用方的 step 吞掉。
 */
class Bootstrap(private val container: AppContainer) {

    /** 会话开始时、全量刷新之前先取一次。 */
    suspend fun prewarm() {
        refreshWalletStep(container.appState)
    }

    /** 全量刷新 / 重新同步时再取一次。 */
    suspend fun refresh() {
        refreshWalletStep(container.appState)
    }
}
