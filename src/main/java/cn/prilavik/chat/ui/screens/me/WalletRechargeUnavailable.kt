/*
 * Suspends while a snackbar says online recharge is not yet open.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRechargeUnavailable(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("线上充值暂未开放")
}
