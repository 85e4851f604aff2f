/*
 * Holds an optional user, an optional group and a coin count that defaults to zero.
 */
package cn.prilavik.chat.data.model

data class PurchaseResult(
    val user: User? = null,
    val group: Group? = null,
    val coins: Int = 0,
)
