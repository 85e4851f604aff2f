/*
 * Request body to buy an orangeId; targetType defaults to user, groupId stays null.
 */
package cn.prilavik.chat.data.api

data class BuyPrettyIdReq(
    val orangeId: String,
    val targetType: String = "user",
    val groupId: Long? = null,
    val paymentPassword: String? = null,
)
