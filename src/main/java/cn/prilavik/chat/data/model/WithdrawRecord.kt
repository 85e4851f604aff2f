/*
 * Records one withdrawal with amount, method, status and payout account; each field defaults to
 * zero or empty.
 */
package cn.prilavik.chat.data.model

data class WithdrawRecord(val id: Long = 0, val amount: Int = 0, val method: String = "", val status: String = "", val remark: String = "", val accountName: String = "", val accountNo: String = "", val createdAt: Long = 0)
