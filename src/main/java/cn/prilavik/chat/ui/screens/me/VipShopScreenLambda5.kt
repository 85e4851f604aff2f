/*
 * Turns a string callback into a call to handleShopAction, using screen state captured once at
 * construction.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.VipLevelInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scope, dialog, container, VIP level, snackbar host and four state holders for the
 * object's lifetime, so every call works on the same state objects.
 */
internal class VipShopScreenLambda5(
    private val scope: CoroutineScope,
    private val dialogState: MutableState<VipInputDialog>,
    private val container: AppContainer,
    private val info: VipLevelInfo,
    private val snackbarHostState: SnackbarHostState,
    private val shopState: MutableState<ShopInfo?>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Passes the captured values plus the received action string, which comes last.
     */
    override fun invoke(action: String) =
        handleShopAction(scope, dialogState, container, info, snackbarHostState, shopState, errorState, loadingState, refreshingState, action)
}
