/*
 * Appeal status record; pending is true only when status equals "pending", otherwise false.
 */
package cn.prilavik.chat.data.model

/** 申诉状态 */
data class AppealInfo(
    val status: String = "",     // "" 从未申诉 / pending 处理中
    val reason: String = "",
    val reply: String = "",      // 后台处理留言
    val createdAt: Long = 0,
    val handledAt: Long = 0
) {
    val pending: Boolean get() = status == "pending"
}
