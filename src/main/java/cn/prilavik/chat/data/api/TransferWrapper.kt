/*
 * Wraps one optional TransferDto, which stays null unless a caller supplies it.
 */
package cn.prilavik.chat.data.api

data class TransferWrapper(val transfer: TransferDto? = null)
