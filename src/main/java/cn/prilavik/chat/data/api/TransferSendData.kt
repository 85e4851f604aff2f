/*
 * Holds an optional message, a transfer id and a coin count, each defaulting to null or zero so it
 * can be built without arguments.
 */
package cn.prilavik.chat.data.api

data class TransferSendData(
    val message: MessageDto? = null,
    val transferId: Long = 0L,
    val coins: Int = 0,
)
