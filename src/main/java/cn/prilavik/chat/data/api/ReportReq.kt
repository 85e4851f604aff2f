/*
 * Report request with a required reason and an optional detail that defaults to null.
 */
package cn.prilavik.chat.data.api

data class ReportReq(val reason: String, val detail: String? = null)
