package cn.prilavik.chat.data.api

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * 读取待上传 [File] 的全部字节。
 */
internal fun readBytesAction(file: File): suspend CoroutineScope.() -> ByteArray =
    { file.readBytes() }
