/*
 * Holds a sent flag that defaults to false and a ttlSeconds value that defaults to 600.
 */
package cn.prilavik.chat.data.api

data class EmailCodeData(
    val sent: Boolean = false,
    val ttlSeconds: Int = 600
)
