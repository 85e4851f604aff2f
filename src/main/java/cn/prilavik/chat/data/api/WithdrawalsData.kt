package cn.prilavik.chat.data.api

/**
 * 「提现记录」列表，兼容 4 种包装 key。
 */
data class WithdrawalsData(
    val withdrawals: List<WithdrawRecordDto>? = null,
    val records: List<WithdrawRecordDto>? = null,
    val items: List<WithdrawRecordDto>? = null,
    val list: List<WithdrawRecordDto>? = null,
)
