/*
 * Wraps a phone-number tap as a function value that only stores the tapped number in shared state.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState

// 点聊天文本里的电话号码 → 记下该号码
internal class PhoneNumberSetter(
    private val phoneNumberState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phoneNumberState.value = it
    }
}
