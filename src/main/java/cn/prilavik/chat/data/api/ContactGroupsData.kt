package cn.prilavik.chat.data.api

/** 联系人分组列表。 */
data class ContactGroupsData(val groups: List<ContactGroupDto>? = null)
