package cn.prilavik.chat.data.model
