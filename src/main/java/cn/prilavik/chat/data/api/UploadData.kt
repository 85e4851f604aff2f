/*
 * Holds one optional url string, null unless set.
 */
package cn.prilavik.chat.data.api

data class UploadData(val url: String? = null)
