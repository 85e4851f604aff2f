/*
 * Wallet action result: Ok carries the data, while Fail carries a message and an optional code.
 */
package cn.prilavik.chat.data.state

/**
 * ViewModel 钱包动作结果封装.
 */
sealed interface MoneyOutcome<out T> {
    data class Ok<T>(val data: T) : MoneyOutcome<T>
    data class Fail(val message: String, val code: String = "") : MoneyOutcome<Nothing>
}
