package cn.prilavik.chat.data.api

/** 兼容后端 orders / records / items / list 等不同字段名 */
data class RechargeOrdersData(
    val orders: List<RechargeOrderDto>? = null,
    val records: List<RechargeOrderDto>? = null,
    val items: List<RechargeOrderDto>? = null,
    val list: List<RechargeOrderDto>? = null,
)
