/*
 * Holds an optional CallDto and SfuDto, each defaulting to null.
 */
package cn.prilavik.chat.data.api

data class CallWrapper(val call: CallDto? = null, val sfu: SfuDto? = null)
