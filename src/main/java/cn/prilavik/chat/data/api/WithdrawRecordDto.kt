/*
 * Holds one withdrawal record with amount, method, status, account details, remark and reply; text
 * defaults to null, numbers to zero.
 */
package cn.prilavik.chat.data.api

data class WithdrawRecordDto(
    val id: Long = 0,
    val amount: Int = 0,
    val method: String? = null,
    val status: String? = null,
    val qrUrl: String? = null,
    val accountName: String? = null,
    val accountNo: String? = null,
    val remark: String? = null,
    val reply: String? = null,
    val createdAt: Long = 0,
)
