package cn.prilavik.chat.data.api

/** 联系人分组的创建 / 重命名请求。 */
data class ContactGroupReq(val name: String)
