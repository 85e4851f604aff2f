/*
 * Calls the container's wallet service and ignores what it returns.
 */
package cn.prilavik.chat.data.state

// Wallet
suspend fun refreshWalletStep(state: AppState) {
    state.container.wallet.wallet()
}
