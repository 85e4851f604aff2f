/*
 * Share result: a sent count defaulting to 0, plus failed ids, possibly null.
 */
package cn.prilavik.chat.data.api

data class ShareUserCardData(val sent: Int = 0, val failed: List<Long>? = null)
