/*
 * Request body carrying a single remark string, which cannot be null.
 */
package cn.prilavik.chat.data.api

data class RemarkReq(val remark: String)
