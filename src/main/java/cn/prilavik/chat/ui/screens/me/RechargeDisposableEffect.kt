/*
 * Packages the screen's lifecycle owner, coroutine scope, container and shared state as a function
 * object of the effect type that Compose's DisposableEffect takes. Calling it hands all of this,
 * with the effect scope, to rechargeScreenEffect. Whatever that returns becomes the effect's
 * disposal result.
 */
package cn.prilavik.chat.ui.screens.me

internal class RechargeDisposableEffect(
    val owner: androidx.lifecycle.LifecycleOwner,
    val scope: kotlinx.coroutines.CoroutineScope,
    val container: cn.prilavik.chat.data.AppContainer,
    val coins: androidx.compose.runtime.MutableState<Int>,
    val notifiedOrders: MutableSet<Long>,
    val snack: androidx.compose.material3.SnackbarHostState,
    val orders: androidx.compose.runtime.MutableState<List<cn.prilavik.chat.data.model.RechargeOrder>>,
    val historySeeded: androidx.compose.runtime.MutableState<Boolean>,
    val payResult: androidx.compose.runtime.MutableState<cn.prilavik.chat.data.model.RechargeCreateResult?>,
) : kotlin.jvm.functions.Function1<androidx.compose.runtime.DisposableEffectScope, androidx.compose.runtime.DisposableEffectResult> {

    /**
     * The argument order differs from the constructor order: the effect scope is passed last,
     * after payResult.
     */
    public override fun invoke(effectScope: androidx.compose.runtime.DisposableEffectScope): androidx.compose.runtime.DisposableEffectResult = rechargeScreenEffect(owner,
        scope, container, coins, notifiedOrders, snack, orders, historySeeded, payResult, effectScope)
}
