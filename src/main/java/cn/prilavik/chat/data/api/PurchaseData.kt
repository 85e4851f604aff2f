/*
 * Carries an optional user, an optional group and a coin count that defaults to zero.
 */
package cn.prilavik.chat.data.api

data class PurchaseData(
    val user: UserDto? = null,
    val group: GroupDto? = null,
    val coins: Int = 0,
)
