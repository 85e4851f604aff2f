package cn.prilavik.chat.data.api

/** 服务端 {ok:false,error{code,message}} */
data class ApiError(val code: String? = null, val message: String? = null)
