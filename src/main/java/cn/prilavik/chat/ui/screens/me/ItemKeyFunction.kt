/*
 * Index-based key lookup: fetches items[index] and passes it to the per-item key lambda.
 */
package cn.prilavik.chat.ui.screens.me

class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
