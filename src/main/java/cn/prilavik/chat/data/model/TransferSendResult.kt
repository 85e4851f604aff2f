package cn.prilavik.chat.data.model

// 发起转账的结果
data class TransferSendResult(
    val message: Message? = null,
    val transferId: Long = 0,
    val coins: Int = 0
)
