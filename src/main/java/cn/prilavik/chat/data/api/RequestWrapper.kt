/*
 * Wraps a single nullable RequestDto, which defaults to null.
 */
package cn.prilavik.chat.data.api

data class RequestWrapper(val request: RequestDto? = null)
