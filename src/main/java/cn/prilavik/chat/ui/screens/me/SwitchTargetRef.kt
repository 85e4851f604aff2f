/*
 * Wraps switchTarget as a (String) -> Unit bound to one target-type holder.
 */
package cn.prilavik.chat.ui.screens.me

private class SwitchTargetRef(private val targetType: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(type: String) = switchTarget(targetType, type)
}
