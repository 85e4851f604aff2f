/*
 * Wraps one optional ContactGroupDto, which defaults to null when omitted.
 */
package cn.prilavik.chat.data.api

data class ContactGroupWrapper(val group: ContactGroupDto? = null)
